/*
 * Flattens the responses of chosen vertices into one RelationalData keyed by master id: callers
 * add responses one by one, then call merge once. Each asked field of a master holds one value
 * when the master has one related row, and otherwise the list of its related rows' values.
 */
package com.chemaxon.ijc.commons.datarequest.api;

import com.google.common.collect.ImmutableList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Merges the responses of some vertices into one {@link RelationalData} keyed by master id.
 */
public final class MultiEntityDataResponse {

    private final Set<Vertex> vertices;
    private final List<EntityDataResponse> responses = new ArrayList<>();

    /**
     * @param dataTree the tree of the vertices
     * @param vertices the vertices whose responses are merged; others are ignored
     */
    public MultiEntityDataResponse(DataTree dataTree, Set<Vertex> vertices) {
        this.vertices = vertices;
    }

    /**
     * Responses of vertices outside the set given to the constructor are dropped silently; returns
     * this so calls can be chained.
     */
    public MultiEntityDataResponse add(EntityDataResponse response) {
        if (vertices.contains(response.getVertex())) {
            responses.add(response);
        }
        return this;
    }

    public RelationalData merge() {
        // Master ids keep their first-seen order across responses; a master with no related rows
        // still gets an empty row map, so its values read back as null.
        Set<Comparable<?>> rowIds = new LinkedHashSet<>();
        Set<String> fieldIds = new LinkedHashSet<>();
        Map<Comparable<?>, Map<String, Object>> values = new HashMap<>();
        for (EntityDataResponse response : responses) {
            fieldIds.addAll(response.getFieldIds());
            for (Map.Entry<Comparable<?>, List<Comparable<?>>> e : response.getIdsByMasterId().entrySet()) {
                rowIds.add(e.getKey());
                Map<String, Object> row = values.computeIfAbsent(e.getKey(), k -> new LinkedHashMap<>());
                for (Comparable<?> id : e.getValue()) {
                    Map<String, Object> data = response.getValues().get(id);
                    if (data == null) {
                        continue;
                    }
                    for (String fieldId : response.getFieldIds()) {
                        // The list-or-value choice depends on the count of related ids, not on how
                        // many of them had data: master 7 with rows [a, b] and field x of 1 and 2
                        // gives x = [1, 2], while with just [a] it gives x = 1.
                        put(row, fieldId, data.get(fieldId), e.getValue().size() > 1);
                    }
                }
            }
        }
        return new RelationalData(ImmutableList.copyOf(rowIds), ImmutableList.copyOf(fieldIds), values);
    }

    @SuppressWarnings("unchecked")
    private static void put(Map<String, Object> row, String fieldId, Object value, boolean many) {
        if (many) {
            ((List<Object>) row.computeIfAbsent(fieldId, k -> new ArrayList<>())).add(value);
        } else {
            row.put(fieldId, value);
        }
    }
}
