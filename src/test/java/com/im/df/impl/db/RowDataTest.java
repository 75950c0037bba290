/*
 * Tests row data of a schema opened with DataSchema in a new temporary directory: inserts with
 * generated ids, a master row inserted together with related and connected rows, updates with undo
 * and redo, deletes, links over each kind of relationship, and edits along data tree paths. Writes
 * take a lock from the provider's lockable through DataSchema.locked and release it afterwards,
 * while reads pass DFEnvironmentRO.DEV_NULL. The helpers insert, value, link, related and
 * assertRelated wrap the entity, relationship and data tree providers from s.data. The last test
 * shows that, opened for a user without the data role, reads still work but writes are refused.
 */
package com.im.df.impl.db;

import static org.junit.jupiter.api.Assertions.*;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFDataTreeDataProvider;
import com.im.df.api.dml.DFDataTreeDataProvider.IdPathPair;
import com.im.df.api.dml.DFDataTreeDataProvider.PathUpdateDescription;
import com.im.df.api.dml.DFInsertDescription;
import com.im.df.api.dml.DFRelationDataProvider;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.impl.db.undo.AbstractUndoableEdit;
import com.im.df.impl.db.undo.UndoManagerImpl;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Rows of the open schema: inserted, updated with undo, deleted and related through the data
 * providers the schema hands out.
 */
class RowDataTest {

    /**
     * Each test opens its schema in a new directory, so generated ids start from 1 in every test.
     */
    @TempDir
    Path dir;

    /**
     * Null until a test opens a schema, which is why close checks it first.
     */
    private DataSchema s;

    @AfterEach
    void close() {
        if (s != null) {
            s.close();
        }
    }

    /**
     * The cast gives access to getLockable and to the insert, update and delete calls used here.
     */
    private DBEntityDataProviderImpl edp(DFEntity entity) {
        return (DBEntityDataProviderImpl) s.data.getEntityDataProvider(entity);
    }

    /**
     * Inserts one row per value, with only fieldId set, all under one lock that is released at the
     * end. It asserts that no insert reported an exception and returns the generated ids in order,
     * for example [1, 2] for two values on an empty entity.
     */
    private List<Comparable<?>> insert(DFEntity entity, String fieldId, Object... values) {
        DBEntityDataProviderImpl edp = edp(entity);
        DFEnvironmentRW env = DataSchema.locked(edp.getLockable());
        List<Comparable<?>> ids = new ArrayList<>();
        for (Object v : values) {
            Map<String, Object> row = new HashMap<>();
            row.put(fieldId, v);
            DFUpdateInfo info = edp.insert(row, null, env);
            assertNull(info.getException());
            ids.add(info.getId());
        }
        env.getLock().release();
        return ids;
    }

    /**
     * Reads the row with this id from the entity's provider and returns the value of one field.
     */
    private Object value(DFEntity entity, Comparable<?> id, String fieldId) {
        return edp(entity).getData(List.of(id), DFEnvironmentRO.DEV_NULL).get(id).get(fieldId);
    }

    @Test
    void insertsRowsWithGeneratedIdsAndAMasterWithDetailsInOneCall() {
        s = DataSchema.open(dir, null);
        assertEquals(List.of(1, 2), insert(s.compounds, "F-NAME", "aspirin", "caffeine"));
        assertEquals("caffeine", value(s.compounds, 2, "F-NAME"));
        assertEquals(2, edp(s.compounds).getRowCount(DFEnvironmentRO.DEV_NULL));

        // The compound is the master; the sample rows are its details and require the forward
        // sampleOf relation, so each sample is tied to the new compound.
        DFInsertDescription master = new DFInsertDescription(s.compounds, null, null, null);
        DFInsertDescription detail = new DFInsertDescription(master, s.samples, null, null, null);
        DFRelationship.Direction toSamples = s.sampleOf.getReverse();
        detail.getRequiredRelations().add(s.sampleOf.getForward());
        DFInsertDescription.InsertRow row = master.addRow(new HashMap<>(Map.of("F-NAME", "ibuprofen")));
        row.getRelatedRows().put(toSamples, Set.of(detail.addRow(new HashMap<>(Map.of("F-AMOUNT", 5))),
                detail.addRow(new HashMap<>(Map.of("F-AMOUNT", 7)))));
        // Projects 1 and 2 exist before the master is inserted, so project 2 can be connected by
        // id rather than inserted.
        insert(s.projects, "F-TITLE", "pain", "sleep");
        row.getConnectedRows().put(s.members.getForward(), 2);
        // One call inserts the compound, its two samples and the link to project 2.
        DFUpdateInfo info = s.data.insert(master, DFEnvironmentRO.DEV_NULL);

        // The compound gets id 3 after the two inserted earlier; the samples get ids 1 and 2, and
        // sample 1 stores 3 as its compound id.
        assertEquals(3, info.getId());
        assertEquals(3, edp(s.compounds).getRowCount(DFEnvironmentRO.DEV_NULL));
        assertEquals(List.of(1, 2), s.data.getRelationshipDataProvider(toSamples).getRelatedIds(3, null, null));
        assertEquals(3, value(s.samples, 1, "F-COMPOUND_ID"));
        assertEquals(List.of(2), s.data.getRelationshipDataProvider(s.members.getForward()).getRelatedIds(3, null, null));
    }

    @Test
    void insertsTwoRowsLinkedOverAManyToManyToOneNewRowOfAnotherEntity() {
        s = DataSchema.open(dir, null);
        DFInsertDescription master = new DFInsertDescription(s.compounds, null, null, null);
        // A single project row is added to its own description and is shared by both compounds.
        DFInsertDescription.InsertRow project = new DFInsertDescription(master, s.projects, null, null, null)
                .addRow(new HashMap<>(Map.of("F-TITLE", "pain")));
        for (String name : List.of("aspirin", "ibuprofen")) {
            master.addRow(new HashMap<>(Map.of("F-NAME", name))).getRelatedRows().put(s.members.getForward(), Set.of(project));
        }
        s.data.insert(master, DFEnvironmentRO.DEV_NULL);
        // The project is inserted once, as id 1, and both new compounds, ids 1 and 2, are linked
        // to it.
        assertEquals(List.of(1, 2), related(s.members.getReverse(), 1));
    }

    @Test
    void updatesWithUndoAndRedoAndDeletes() throws Exception {
        s = DataSchema.open(dir, null);
        insert(s.compounds, "F-NAME", "aspirin", "caffeine", "ibuprofen");
        DBEntityDataProviderImpl edp = edp(s.compounds);
        // The undo manager records the update, so undo restores caffeine and redo brings back tea
        // after the lock is released.
        UndoManagerImpl<AbstractUndoableEdit> undo = new UndoManagerImpl<>();
        DFEnvironmentRW env = DataSchema.locked(edp.getLockable());
        edp.update(List.of(DFUpdateDescription.create(s.compounds, 2, Map.of("F-NAME", "tea"))), undo, "rename", env);
        assertEquals("tea", value(s.compounds, 2, "F-NAME"));
        env.getLock().release();

        undo.undo(DFEnvironmentRO.DEV_NULL);
        assertEquals("caffeine", value(s.compounds, 2, "F-NAME"));
        undo.redo(DFEnvironmentRO.DEV_NULL);
        assertEquals("tea", value(s.compounds, 2, "F-NAME"));

        env = DataSchema.locked(edp.getLockable());
        // deleteIds returns the number of rows deleted, 2 here, which leaves only row 2.
        assertEquals(2, edp.deleteIds(List.of(1, 3), env));
        env.getLock().release();
        assertEquals(1, edp.getRowCount(DFEnvironmentRO.DEV_NULL));
        assertEquals(List.of(2), edp.queryForIds(DFTermExpression.ALL_DATA, null, DFEnvironmentRO.DEV_NULL));
    }

    @Test
    void linksAndUnlinksOverEveryRelationshipType() {
        s = DataSchema.open(dir, null);
        insert(s.compounds, "F-NAME", "aspirin", "caffeine");
        insert(s.samples, "F-AMOUNT", 1, 2, 3);
        insert(s.projects, "F-TITLE", "pain", "sleep");

        // many-to-one from a sample, one-to-many from a compound
        link(s.sampleOf.getForward(), 1, Set.of(2), true);
        // Compound 2 now has sample 1 from the forward link and samples 2 and 3 from the reverse
        // one; assertRelated checks both directions.
        link(s.sampleOf.getReverse(), 2, Set.of(2, 3), true);
        assertRelated(s.sampleOf, 2, List.of(1, 2, 3));
        // Unlinking works from either side: sample 3 is removed through the reverse direction and
        // sample 1 through the forward one, leaving sample 2.
        link(s.sampleOf.getReverse(), 2, Set.of(3), false);
        link(s.sampleOf.getForward(), 1, Set.of(2), false);
        assertRelated(s.sampleOf, 2, List.of(2));

        // one-to-one from either side
        link(s.lead.getForward(), 1, Set.of(2), true);
        assertEquals(List.of(1), related(s.lead.getReverse(), 2));
        // Linking through the reverse direction is read back through the forward one.
        link(s.lead.getReverse(), 1, Set.of(2), true);
        assertEquals(List.of(1), related(s.lead.getForward(), 2));
        // Removing through the reverse direction clears the link as read from the forward side.
        link(s.lead.getReverse(), 1, Set.of(2), false);
        assertEquals(List.of(), related(s.lead.getForward(), 2));

        // many-to-many from either side
        link(s.members.getForward(), 1, Set.of(1, 2), true);
        // Links made from both sides of the many-to-many relation are read back together from the
        // reverse side.
        link(s.members.getReverse(), 2, Set.of(2), true);
        assertEquals(List.of(1, 2), related(s.members.getReverse(), 2));
        // Removing the pair 1–2 leaves 1 linked only to 1 and 2 linked only to 2.
        link(s.members.getForward(), 1, Set.of(2), false);
        assertEquals(List.of(1), related(s.members.getForward(), 1));
        assertEquals(List.of(2), related(s.members.getReverse(), 2));
    }

    @Test
    void editsAlongADataTreePathInsertingTheMissingRow() {
        s = DataSchema.open(dir, null);
        insert(s.samples, "F-AMOUNT", 5);
        // The path of DT2 goes from a sample to its compound; sample 1 has no compound yet, so the
        // update must insert one.
        DFDataTree byTree = s.schema.getDataTrees().findItemById("DT2");
        DFDataTreeDataProvider dtp = s.data.getDataTreeDataProvider(byTree);
        PathUpdateDescription update = new PathUpdateDescription(List.of(new IdPathPair(path(byTree), 1)),
                Map.of(s.field(s.compounds, "F-NAME"), new PathUpdateDescription.ValueWrapper("aspirin")));
        // Validation gives one list per path; all lists empty means the update is accepted.
        assertTrue(dtp.validate(update).values().stream().allMatch(List::isEmpty));
        DFEnvironmentRW env = DataSchema.locked(dtp.getLockable());
        List<Boolean> inserted = new ArrayList<>();
        // The rows for the first path come back in order: the sample update, then the compound
        // insert.
        dtp.updateData(update, env).values().iterator().next().forEach(r -> inserted.add(r.isInsert()));
        assertEquals(List.of(false, true), inserted, "the sample is updated, the compound inserted");
        env.getLock().release();
        // The new compound gets id 1, and sample 1 is linked to it.
        assertEquals(1, value(s.samples, 1, "F-COMPOUND_ID"));
        assertEquals("aspirin", value(s.compounds, 1, "F-NAME"));
        // The same path now reaches the existing compound, so it is updated and the compound count
        // stays at 1.
        PathUpdateDescription again = new PathUpdateDescription(update.getIdPathPairs(),
                Map.of(s.field(s.compounds, "F-NAME"), new PathUpdateDescription.ValueWrapper("tea")));
        env = DataSchema.locked(dtp.getLockable());
        dtp.updateData(again, env);
        env.getLock().release();
        assertEquals("tea", value(s.compounds, 1, "F-NAME"));
        assertEquals(1, edp(s.compounds).getRowCount(DFEnvironmentRO.DEV_NULL));

        // a compound linked outside the data tree after a validation is not inserted again
        insert(s.samples, "F-AMOUNT", 6);
        PathUpdateDescription second = new PathUpdateDescription(List.of(new IdPathPair(path(byTree), 2)), again.getValues());
        // Validation runs while sample 2 still has no compound; the link made next must still keep
        // updateData from inserting another one.
        dtp.validate(second);
        link(s.sampleOf.getReverse(), 1, Set.of(2), true);
        env = DataSchema.locked(dtp.getLockable());
        dtp.updateData(second, env);
        env.getLock().release();
        assertEquals(1, edp(s.compounds).getRowCount(DFEnvironmentRO.DEV_NULL));

        // down a one-to-many edge a path may reach several rows
        PathUpdateDescription down = new PathUpdateDescription(List.of(new IdPathPair(path(s.tree), 1)),
                Map.of(s.field(s.samples, "F-AMOUNT"), new PathUpdateDescription.ValueWrapper(3)));
        // In s.tree the edge leads from a compound to its samples, and compound 1 now has two
        // samples; validation lists one entry for the path, where the accepted update gave an
        // empty list.
        assertEquals(1, s.data.getDataTreeDataProvider(s.tree).validate(down).values().iterator().next().size());
    }

    /** @return the path along the one edge of the data tree */
    private static DFDataTree.Path path(DFDataTree tree) {
        DFDataTree.Edge edge = tree.getRootVertex().getEdges().get(0);
        // A path of just this edge: its first and last vertices are the edge's ends, and getVertex
        // gives null.
        return new DFDataTree.Path() {
            @Override
            public List<DFDataTree.Edge> getEdges() {
                return List.of(edge);
            }

            @Override
            public DFDataTree.Vertex getVertex() {
                return null;
            }

            @Override
            public DFDataTree.Vertex getFirstVertex() {
                return edge.getOrigin();
            }

            @Override
            public DFDataTree.Vertex getLastVertex() {
                return edge.getDestination();
            }
        };
    }

    @Test
    void withoutTheDataRoleReadsWorkAndWritesAreRefused() {
        s = DataSchema.open(dir, null);
        insert(s.compounds, "F-NAME", "aspirin");
        // A value that is not a number does not throw: the insert returns info carrying the
        // exception and its message.
        DFUpdateInfo wrong = edp(s.samples).insert(Map.of("F-AMOUNT", "many"), null,
                DataSchema.locked(edp(s.samples).getLockable()));
        assertNotNull(wrong.getException());
        assertEquals("Not a number: many", wrong.getException().getMessage());
        // The schema is closed before it is opened again on the same directory, this time for a
        // user without the data role.
        s.close();

        s = DataSchema.open(dir, "bob");
        assertEquals("aspirin", value(s.compounds, 1, "F-NAME"));
        assertEquals(List.of(1), edp(s.compounds).queryForIds(DFTermExpression.ALL_DATA, null, DFEnvironmentRO.DEV_NULL));
        // Writing as that user fails with IllegalStateException, and so does taking the lock of a
        // relationship provider.
        assertThrows(IllegalStateException.class, () -> insert(s.compounds, "F-NAME", "tea"));
        AbstractRelationDataProvider rdp = (AbstractRelationDataProvider) s.data.getRelationshipDataProvider(s.members.getForward());
        assertThrows(IllegalStateException.class, () -> rdp.getLockable().obtainLock("link"));
    }

    /**
     * Adds or removes the links from master to the given details through one direction, under a
     * lock taken for that call.
     */
    private void link(DFRelationship.Direction dir, Comparable<?> master, Set<Comparable<?>> details, boolean add) {
        DFRelationDataProvider rdp = s.data.getRelationshipDataProvider(dir);
        DFEnvironmentRW env = DataSchema.locked(((AbstractRelationDataProvider) rdp).getLockable());
        if (add) {
            rdp.addRelation(master, details, env);
        } else {
            rdp.removeRelation(master, details, env);
        }
        env.getLock().release();
    }

    private List<? extends Comparable<?>> related(DFRelationship.Direction dir, Comparable<?> id) {
        return s.data.getRelationshipDataProvider(dir).getRelatedIds(id, null, null);
    }

    /**
     * Checks that the reverse direction lists the details in the given order and that the forward
     * direction of each detail gives only the master.
     */
    private void assertRelated(DFRelationship rel, Comparable<?> master, List<?> details) {
        assertEquals(details, related(rel.getReverse(), master));
        for (Object d : details) {
            assertEquals(List.of(master), related(rel.getForward(), (Comparable<?>) d));
        }
    }
}
