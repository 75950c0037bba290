package com.chemaxon.ijc.commons.datarequest.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Asks for field values of the rows related to some rows of a master vertex: the master ids, and
 * the fields wanted of each vertex under the master.
 */
public final class RelationalDataRequest {

    private final DataTree dataTree;
    private Vertex masterVertex;
    /**
     * Empty until setMaster is called, so a request without a master asks for no rows.
     */
    private List<? extends Comparable<?>> masterIds = Collections.emptyList();
    private final Map<Vertex, Set<String>> fields = new LinkedHashMap<>();

    public RelationalDataRequest(DataTree dataTree) {
        this.dataTree = dataTree;
    }

    public DataTree getDataTree() {
        return dataTree;
    }

    /**
     * @param masterVertex a vertex of the data tree
     * @param masterIds the ids of its rows, in the order of the result
     */
    public void setMaster(Vertex masterVertex, List<? extends Comparable<?>> masterIds) {
        // Fields added earlier are kept when the master changes, even if their vertex is not under
        // the new master.
        this.masterVertex = masterVertex;
        this.masterIds = masterIds;
    }

    public Vertex getMasterVertex() {
        return masterVertex;
    }

    public List<? extends Comparable<?>> getMasterIds() {
        return masterIds;
    }

    /**
     * @throws IllegalArgumentException when the vertex is not under the master vertex
     */
    public void addField(Vertex vertex, String fieldId) {
        // setMaster must come first; with no master, every vertex is rejected. The master itself
        // is accepted, since contains counts a vertex as under itself.
        if (masterVertex == null || !masterVertex.contains(vertex)) {
            throw new IllegalArgumentException(vertex + " is not under the master vertex " + masterVertex);
        }
        // A field id added twice for a vertex is kept once, in first-added order.
        fields.computeIfAbsent(vertex, v -> new LinkedHashSet<>()).add(fieldId);
    }

    /**
     * @return the vertices with fields asked for, in the order they were added
     */
    public Set<Vertex> getVertices() {
        return Collections.unmodifiableSet(fields.keySet());
    }

    public Set<String> getFields(Vertex vertex) {
        Set<String> f = fields.get(vertex);
        // A vertex with no fields gives an empty set. Both results are read-only.
        return f == null ? Collections.<String>emptySet() : Collections.unmodifiableSet(f);
    }
}
