/*
 * Saves schema items, query expressions and view content with XMLUtils and loads them back through
 * a Lookup that holds only the schema. setUp builds that schema from fakes: two entities each with
 * one field, a many-to-one relationship between them, a data tree rooted at the first entity with
 * an edge along the relationship, and a form view. References to schema items must load back as
 * the same instances. A missing item or a missing schema must be reported.
 */
package com.im.df.impl.xml;

import com.chemaxon.dif.db.api.datatree.DataTreeImpl;
import com.chemaxon.dif.db.api.relationship.DBRelationship;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.api.view.ViewsContainer;
import com.im.df.api.Fakes;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.xml.IncompleteDataException;
import com.im.df.api.util.xml.XMLUtils;
import com.im.df.impl.db.view.ViewImpl;
import com.im.ijcs.api.ddl.DDLService;
import com.im.ijcs.api.ddl.dto.ViewConfigInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.openide.util.Lookup;
import org.openide.util.lookup.Lookups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Schema items, query expressions and view content written by their persisters (found through
 * FSPersisterRegistrySimple by XMLUtils) and read back against a schema in the context Lookup.
 */
class SchemaItemPersistersTest {

    /**
     * All fixture objects are rebuilt before each test by setUp, so tests cannot leak
     * registrations into each other.
     */
    private DBSchemaImpl schema;
    private DFEntity compounds;
    private DFEntity batches;
    private DFField cmpId;
    private DFField batchCmpId;
    private DBRelationship rel;
    private DataTreeImpl tree;
    private ViewImpl view;

    @BeforeEach
    void setUp() {
        // The fake DDL service answers getFullView with a configuration "<form rows='2'/>". The
        // view test expects exactly that string back.
        DDLService ddl = Fakes.fake(DDLService.class, "ddl", Map.of("getFullView",
                ViewConfigInfo.builder().setId("v1").setConfig("<form rows='2'/>").build()));
        // An anonymous subclass, so the constructor can be called with only the DDL service, id
        // and name filled in.
        schema = new DBSchemaImpl(null, null, null, ddl, "s1", "Schema", null) { };
        // The field containers exist before the entities so that the entity fakes can answer
        // getFields with them. Fields are added only afterwards, because each field fake needs its
        // entity first.
        Items<DFField> cmpFields = new Items<>();
        Items<DFField> batchFields = new Items<>();
        compounds = entity("e1", cmpFields);
        batches = entity("e2", batchFields);
        cmpId = field("f1", compounds);
        batchCmpId = field("f2", batches);
        cmpFields.add(cmpId);
        batchFields.add(batchCmpId);
        // Registering the entities makes them reachable through the schema's entity access, which
        // is where the loaded references are resolved.
        schema.getEntityAccess().registerItem(compounds, false, null);
        schema.getEntityAccess().registerItem(batches, false, null);

        // The relationship goes from the Batches field f2 (the many side) to the Compounds field
        // f1 (the one side). init must follow createInstance before the relationship is
        // registered.
        rel = DBRelationship.createInstance(schema, "r1", "Batches", null);
        rel.init(batchCmpId, cmpId, DFRelationship.Type.MANY_TO_ONE, false);
        schema.getRelationshipAccess().registerItem(rel, false, null);

        tree = DataTreeImpl.create("t1", "Compounds", null, compounds, null);
        schema.getDataTreeAccess().registerItem(tree, false, null);
        // The root vertex of the Compounds tree gets an edge along the reverse direction of the
        // relationship, that is from Compounds to Batches.
        tree.getRootVertex().addEdgeInternal(rel.getReverse(), false, null);
        view = ViewImpl.create("IJC_Default_Implementation_v1_FormView", tree, "v1", "Form", null, 0, "joe", true);
        ((ViewsContainer) tree.getViews()).registerItem(view, false, null);
    }

    @Test
    void schemaItemReferencesAreResolvedInTheContextSchema() throws IOException {
        // Each kind of schema item is included, both directions of the relationship among them.
        // assertSame demands that the exact registered instance comes back, not an equal copy.
        for (Object item : Arrays.asList(compounds, batchCmpId, rel, rel.getForward(), rel.getReverse(), tree)) {
            assertSame(item, XMLUtils.loadBean(XMLUtils.saveBean(item, context()), null, context()), item.toString());
        }
    }

    @Test
    void queryExpressionIsReadBack() throws IOException {
        Map<String, Object> options = new HashMap<>();
        options.put("caseSensitive", Boolean.TRUE);
        // An AND of a field equality, with a case-sensitivity option and the value 42, and a
        // count-star term over the reverse direction compared with 3. The equality check covers
        // nested terms, options and directions.
        DFTermExpression expr = DFTermsFactory.createExprAndOr(Operators.AND, Arrays.asList(
                DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, batchCmpId, options, 42),
                DFTermsFactory.createCountStarExpr(new DFRelationship.Direction[]{rel.getReverse()},
                        Operators.EQUALS, null, 3)), null);

        String xml = XMLUtils.saveBean(expr, context());

        assertEquals(expr, XMLUtils.loadBean(xml, null, context()), xml);
    }

    @Test
    void viewAndItsContentAreReadBack() throws IOException {
        // LinkedHashMap keeps the view entry ahead of the configuration entry in the saved XML.
        Map<String, Object> saved = new LinkedHashMap<>();
        saved.put("view", view);
        saved.put("configuration", view.getItemContent().getConfiguration());

        Map<?, ?> read = (Map<?, ?>) XMLUtils.loadBean(XMLUtils.saveBean(saved, context()), null, context());

        // The view comes back as the registered instance. Its configuration string is read back
        // unchanged.
        assertSame(view, read.get("view"));
        assertEquals("<form rows='2'/>", read.get("configuration"));
    }

    @Test
    void missingItemsAndMissingSchemaAreReported() throws IOException {
        String xml = XMLUtils.saveBean(batchCmpId, context());
        IncompleteDataException missing = assertThrows(IncompleteDataException.class,
                () -> XMLUtils.loadBean(xml.replace(">f2<", ">f9<"), null, context()));
        assertEquals("f9", missing.getItemId());
        // The exception reports both the missing field id and the id of the entity that should
        // contain it.
        assertEquals("e2", missing.getContainerId());

        String direction = XMLUtils.saveBean(rel.getForward(), context());
        assertTrue(direction.contains("forward"), direction);
        // Without a schema in the Lookup, a saved relationship direction cannot be resolved and
        // loading fails with IOException.
        assertThrows(IOException.class, () -> XMLUtils.loadBean(direction, null, Lookup.EMPTY));
    }

    /**
     * A new Lookup on each call, holding only the schema. Loading resolves every reference through
     * it.
     */
    private Lookup context() {
        return Lookups.fixed(schema);
    }

    /**
     * The fake reads the schema field, so it must be called only after setUp has assigned schema.
     */
    private DFEntity entity(String id, Items<DFField> fields) {
        Map<String, Object> answers = new HashMap<>();
        answers.put("getId", id);
        answers.put("getName", "Entity " + id);
        answers.put("getFields", fields);
        answers.put("getSchema", schema);
        return Fakes.fake(DFEntity.class, id, answers);
    }

    /**
     * A field fake that answers its id, a display name and its owning entity.
     */
    private static DFField field(String id, DFEntity entity) {
        return Fakes.fake(DFField.class, id, Map.of("getId", id, "getName", "Field " + id, "getEntity", entity));
    }

    /** A container of test items found by id. */
    private static final class Items<T extends DFItem> implements DFContainer<T> {

        /**
         * Items are kept in insertion order. Lookup by id is a linear scan.
         */
        private final List<T> items = new ArrayList<>();

        void add(T item) {
            items.add(item);
        }

        @Override
        public List<DFNewType<T>> getNewTypes() {
            // The container offers no new types.
            return List.of();
        }

        @Override
        public List<T> getItems() {
            // Returns the backing list itself, so items added later show through a list returned
            // earlier.
            return items;
        }

        @Override
        public List<String> getAllItemIds() {
            return items.stream().map(DFItem::getId).toList();
        }

        @Override
        public T findItemById(String id) {
            // Returns the first item with a matching id, or null when no item matches.
            return items.stream().filter(i -> i.getId().equals(id)).findFirst().orElse(null);
        }
    }
}
