package com.chemaxon.ijc.commons.datarequest.api;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rows of one vertex related to each master id, with their field values.
 */
public final class EntityDataResponse {

    private final Vertex vertex;
    private final Set<String> fieldIds;
    /**
     * A master id may map to an empty list; after merging, its fields then read as null. Several
     * ids make each merged field a list.
     */
    private final Map<Comparable<?>, List<Comparable<?>>> idsByMasterId;
    /**
     * Ids listed in idsByMasterId without an entry here are skipped when merging.
     */
    private final Map<Comparable<?>, Map<String, Object>> values;

    /**
     * @param fieldIds the fields asked for
     * @param idsByMasterId the ids of the vertex's rows related to each master id, in master order
     * @param values the field values by row id and field id
     */
    public EntityDataResponse(Vertex vertex, Set<String> fieldIds, Map<Comparable<?>, List<Comparable<?>>> idsByMasterId,
            Map<Comparable<?>, Map<String, Object>> values) {
        this.vertex = vertex;
        this.fieldIds = fieldIds;
        this.idsByMasterId = idsByMasterId;
        this.values = values;
    }

    public Vertex getVertex() {
        return vertex;
    }

    public Set<String> getFieldIds() {
        return fieldIds;
    }

    public Map<Comparable<?>, List<Comparable<?>>> getIdsByMasterId() {
        return idsByMasterId;
    }

    public Map<Comparable<?>, Map<String, Object>> getValues() {
        return values;
    }
}
