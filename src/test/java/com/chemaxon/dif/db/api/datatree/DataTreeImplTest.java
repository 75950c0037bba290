/*
 * Builds a data tree rooted at a fake compounds entity, joined to a fake batches entity by one
 * relationship, and checks how a child vertex and initial sort directives are kept and written
 * into a DataTreeInfo. It also checks the errors for an edge that starts at the wrong entity, for
 * storing an edge without a lock, and for a many-to-many relationship that has no join table.
 */
package com.chemaxon.dif.db.api.datatree;

import com.chemaxon.dif.db.api.relationship.DBRelationship;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.im.df.api.Fakes;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.SortDirective;
import com.im.ijcs.api.ddl.dto.DataTreeInfo;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class DataTreeImplTest {

    /**
     * An empty anonymous subclass is created with only an id and a name; every other argument is
     * null.
     */
    private final DBSchemaImpl schema = new DBSchemaImpl(null, null, null, null, "s1", "Schema", null) { };
    private final DFEntity compounds = entity("e1");
    private final DFEntity batches = entity("e2");
    private final DFField cmpId = field("f1", compounds);
    private final DFField batchCmpId = field("f2", batches);
    /**
     * The relationship is not typed here: each test calls init with its own type before using it.
     */
    private final DBRelationship rel = DBRelationship.createInstance(schema, "r1", "Batches", null);

    @Test
    void childVerticesAndSortsAreStoredWithTheTree() {
        rel.init(batchCmpId, cmpId, DFRelationship.Type.MANY_TO_ONE, false);
        Map<String, SortDirective> sorts = new HashMap<>();
        sorts.put("e2", SortDirective.create(batchCmpId, false));
        sorts.put("e3", SortDirective.create(cmpId, true));
        DataTreeImpl tree = DataTreeImpl.create("t1", "Compounds", null, compounds, sorts);

        // The relationship is declared from batches to compounds as many-to-one, so its reverse
        // starts at compounds, the root's entity, and is one-to-many.
        DFRelationship.Direction dir = rel.getReverse();
        assertEquals(DFRelationship.Type.ONE_TO_MANY, dir.getType());
        // With false the edge is only added in memory, so no lock is needed; the other test shows
        // that true without a lock fails.
        DataTreeImpl.V child = (DataTreeImpl.V) tree.getRootVertex().addEdgeInternal(dir, false, null).getDestination();
        // This runs after the child is added: the e2 directive stays because a vertex for e2 now
        // exists, while e3 has no vertex and is dropped.
        tree.correctInitialSortDirectives();

        assertSame(child, tree.getRootVertex().findVertex("e2"));
        assertSame(batches, child.getEntity());
        assertNull(tree.getInitialSortDirective("e3"));
        DataTreeInfo info = tree.getXmlBean();
        assertEquals("e1", info.getEntityId());
        assertEquals("r1", info.getChildVertices().get(0).getRelationshipId());
        assertEquals(1, info.getSortInfo().getSortInfos().size());
        // The one remaining sort keeps field f2 with the false flag given for e2 above.
        assertEquals(Map.of("f2", false), info.getSortInfo().getSortInfos().get(0).getFieldFlags());
    }

    @Test
    void edgesMustStartAtTheVertexAndStoringNeedsTheLock() {
        rel.init(batchCmpId, cmpId, DFRelationship.Type.MANY_TO_ONE, false);
        DataTreeImpl tree = DataTreeImpl.create("t1", "Compounds", null, compounds, null);

        // The forward direction starts at batches (e2), not at the root's compounds entity (e1),
        // so it is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> tree.getRootVertex().addEdgeInternal(rel.getForward(), false, null));
        // True asks for the edge to be stored, and no lock is held.
        assertThrows(IllegalStateException.class,
                () -> tree.getRootVertex().addEdgeInternal(rel.getReverse(), true, null));
        // Neither failed call leaves an edge behind.
        assertEquals(0, tree.getRootVertex().getEdges().size());
    }

    @Test
    void anMtoNRelationshipNeedsItsJoinTable() {
        rel.init(batchCmpId, cmpId, DFRelationship.Type.MANY_TO_MANY, false);
        // A many-to-many relationship initialised without a join table cannot be connected.
        assertThrows(IllegalStateException.class, () -> rel.connectExisting(null));
    }

    private DFEntity entity(String id) {
        return Fakes.fake(DFEntity.class, id, Map.of("getId", id, "getName", "Entity " + id, "getSchema", schema));
    }

    private static DFField field(String id, DFEntity entity) {
        return Fakes.fake(DFField.class, id, Map.of("getId", id, "getEntity", entity));
    }
}
