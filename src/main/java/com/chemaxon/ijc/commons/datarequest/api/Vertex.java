package com.chemaxon.ijc.commons.datarequest.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An entity in a {@link DataTree}, reached from its parent through a relationship walked forward or
 * in reverse.
 */
public final class Vertex {

    private final String entityId;
    private final String relationshipId;
    private final boolean forward;
    private final Vertex parent;
    private final List<Vertex> children = new ArrayList<>();

    /**
     * Makes a root vertex.
     */
    public Vertex(String entityId) {
        // A root has a null relationship and parent, and forward set to true.
        this(entityId, null, true, null);
    }

    private Vertex(String entityId, String relationshipId, boolean forward, Vertex parent) {
        this.entityId = entityId;
        this.relationshipId = relationshipId;
        this.forward = forward;
        this.parent = parent;
    }

    /**
     * @return the new child, reached through the relationship in the given direction
     */
    public Vertex addChild(String entityId, String relationshipId, boolean forward) {
        // The child keeps this vertex as its parent; contains walks up through these links.
        Vertex child = new Vertex(entityId, relationshipId, forward, this);
        children.add(child);
        return child;
    }

    public String getEntityId() {
        return entityId;
    }

    /**
     * @return the relationship from the parent, null for the root
     */
    public String getRelationshipId() {
        return relationshipId;
    }

    public boolean isForward() {
        return forward;
    }

    public Vertex getParent() {
        return parent;
    }

    public List<Vertex> getChildren() {
        return Collections.unmodifiableList(children);
    }

    /**
     * @return the first vertex of the entity in this subtree (depth first, this one first), or null
     */
    public Vertex findVertex(String entityId) {
        // Fails on a vertex whose entity id is null. A null argument matches nothing.
        if (this.entityId.equals(entityId)) {
            return this;
        }
        // Children are searched in insertion order, so when an entity occurs twice the first one
        // found depth first wins.
        for (Vertex child : children) {
            Vertex found = child.findVertex(entityId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * @return whether the vertex is this one or lies under it
     */
    public boolean contains(Vertex vertex) {
        // Walks up from the given vertex and compares by identity. A vertex of another tree with
        // the same entity is not contained, and null gives false.
        for (Vertex v = vertex; v != null; v = v.parent) {
            if (v == this) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "Vertex[" + entityId + "]";
    }
}
