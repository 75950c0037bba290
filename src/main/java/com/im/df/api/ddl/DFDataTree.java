package com.im.df.api.ddl;

/**
 * A tree of entities joined by relationships, rooted in one entity.
 */
public interface DFDataTree extends DFItem {

    DFContainer<DFView> getViews();

    /**
     * A node of the tree: one entity.
     */
    interface Vertex {

        DFEntity getEntity();
    }

    /**
     * A link from a vertex to a child vertex.
     */
    interface Edge {

        Vertex getOrigin();

        Vertex getDestination();
    }
}
