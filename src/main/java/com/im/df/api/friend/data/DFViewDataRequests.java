package com.im.df.api.friend.data;

import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest;
import com.chemaxon.ijc.commons.datarequest.api.Vertex;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import java.util.List;

/**
 * Fills relational data requests from the data trees of a schema.
 */
public final class DFViewDataRequests {

    private DFViewDataRequests() {
    }

    /**
     * Asks for the fields of the rows related to the master rows; each field is read at the first
     * vertex of its entity under the master vertex.
     *
     * @throws IllegalArgumentException when the entity of a field is not under the master vertex
     */
    public static void prepareRequest(RelationalDataRequest request, DFDataTree.Vertex masterVertex,
            List<DFField> fields, List<? extends Comparable<?>> masterIds) {
        // The master is looked up by entity id in the request's own data tree, because the request
        // works with its own vertices.
        Vertex master = request.getDataTree().getRootVertex().findVertex(masterVertex.getEntity().getId());
        request.setMaster(master, masterIds);
        for (DFField field : fields) {
            // Fields are added in list order. If one field's entity is missing, the exception
            // stops the loop, but the fields before it stay added to the request.
            Vertex vertex = master.findVertex(field.getEntity().getId());
            if (vertex == null) {
                throw new IllegalArgumentException("The entity of " + field + " is not under " + masterVertex);
            }
            request.addField(vertex, field.getId());
        }
    }
}
