package com.chemaxon.ijc.commons.datarequest.api;

import java.util.Iterator;
import java.util.List;

/**
 * The answer to a {@link RelationalDataRequest}: one response for each vertex with fields asked for.
 */
public final class RelationalDataResponse {

    private final List<EntityDataResponse> responses;

    public RelationalDataResponse(List<EntityDataResponse> responses) {
        this.responses = responses;
    }

    /**
     * Responses come in the order of the list given to the constructor.
     */
    public Iterator<EntityDataResponse> getResponses() {
        return responses.iterator();
    }
}
