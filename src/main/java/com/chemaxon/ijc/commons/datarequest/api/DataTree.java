package com.chemaxon.ijc.commons.datarequest.api;

/**
 * A tree of entities joined by relationships, the shape of a relational data request.
 */
public final class DataTree {

    private final Vertex rootVertex;

    /**
     * The root stands for the whole tree; other vertices are added under it with addChild.
     */
    public DataTree(Vertex rootVertex) {
        this.rootVertex = rootVertex;
    }

    public Vertex getRootVertex() {
        return rootVertex;
    }
}
