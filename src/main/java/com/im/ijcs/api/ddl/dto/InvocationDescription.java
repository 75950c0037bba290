package com.im.ijcs.api.ddl.dto;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The result of performing operations: the changes of each operation, by operation id, in the order
 * performed.
 */
public final class InvocationDescription {

    private final String user;
    /**
     * Insertion-ordered, so results come back in the order the operations were added.
     */
    private final Map<String, List<ModelChangeDescription>> results = new LinkedHashMap<>();

    public InvocationDescription(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    /**
     * Adding the same operation id again replaces its changes but keeps its first position.
     */
    public void addOperationResults(String operationId, List<ModelChangeDescription> changes) {
        results.put(operationId, changes);
    }

    public Map<String, List<ModelChangeDescription>> getResults() {
        return results;
    }
}
