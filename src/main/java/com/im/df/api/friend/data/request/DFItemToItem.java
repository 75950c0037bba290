package com.im.df.api.friend.data.request;

import com.chemaxon.ijc.commons.datarequest.api.DataTree;
import com.chemaxon.ijc.commons.datarequest.api.Vertex;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFRelationship;

/**
 * Turns schema items into their data request counterparts.
 */
public final class DFItemToItem {

    private DFItemToItem() {
    }

    /**
     * @return the tree of the entity and relationship ids of the data tree
     */
    public static DataTree createDataTree(DFDataTree dataTree) {
        // The root becomes the top vertex by entity id alone; only child vertices carry a
        // relationship.
        DFDataTree.Vertex root = dataTree.getRootVertex();
        Vertex vertex = new Vertex(root.getEntity().getId());
        addChildren(vertex, root);
        return new DataTree(vertex);
    }

    /**
     * Depth first, keeping the edge order of the data tree; the recursion goes as deep as the
     * tree.
     */
    private static void addChildren(Vertex vertex, DFDataTree.Vertex dfVertex) {
        for (DFDataTree.Edge edge : dfVertex.getEdges()) {
            DFRelationship.Direction dir = edge.getRelationshipDir();
            // The child records the relationship id and whether it is walked forward, which
            // RelationalDataRequests uses to pick the forward or reverse direction.
            Vertex child = vertex.addChild(edge.getDestination().getEntity().getId(), dir.getOwner().getId(),
                    dir.isForward());
            addChildren(child, edge.getDestination());
        }
    }
}
