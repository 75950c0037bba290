package com.im.df.api.ddl;

import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * A tree of entities joined by relationships, rooted in one entity.
 */
public interface DFDataTree extends DFItem {

    DFSchema getSchema();

    /**
     * The views built on this tree.
     */
    DFContainer<DFView> getViews();

    /**
     * The vertex of the root entity; its getIncomingEdge returns null.
     */
    Vertex getRootVertex();

    /**
     * @return a handle that keeps pointing to this item
     */
    Handle<DFDataTree> getHandle();

    /**
     * A node of the tree: one entity.
     */
    interface Vertex {

        DFEntity getEntity();

        DFDataTree getDataTree();

        /**
         * @return the edges to the child vertices
         */
        List<Edge> getEdges();

        /**
         * @return the edge from the parent vertex, or null at the root
         */
        Edge getIncomingEdge();

        /**
         * @return false once the vertex was removed from its tree
         */
        boolean isValid();

        /**
         * @return this vertex or the one below it whose entity has the id, or null
         */
        Vertex findVertex(String entityId);

        /**
         * The listener is told of property changes of this vertex.
         */
        void addPropertyChangeListener(PropertyChangeListener listener);

    }

    /**
     * A link from a vertex to a child vertex.
     */
    interface Edge {

        /**
         * The parent side of the edge, nearer the root.
         */
        Vertex getOrigin();

        /**
         * The child side of the edge, further from the root.
         */
        Vertex getDestination();

        /**
         * @return the direction of the relationship walked from the origin to the destination
         */
        DFRelationship.Direction getRelationshipDir();
    }

    /**
     * A walk down the tree: a list of edges, or a single vertex when there are no edges.
     */
    interface Path {

        /**
         * Empty for a path that is a single vertex; getVertex then gives that vertex.
         */
        List<Edge> getEdges();

        /**
         * @return the vertex of a path without edges, else null
         */
        Vertex getVertex();

        Vertex getFirstVertex();

        Vertex getLastVertex();
    }
}
