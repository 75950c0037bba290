/*
 * Each test starts from a new Derby database in a temporary directory. The schema is stored there
 * through the DDL service: compounds with eight typed columns, samples linked to compounds by the
 * many-to-one R1, and data tree DT with a samples child. Alice then adds a view, a list, a script
 * and a query. The schema is read back as alice, with or without the DDL role, the way the schema
 * provider reads it. The tests check what is read, edits made through updaters, how a view is
 * stored through rename, sharing and delete, and how a relationship to a missing field is reported
 * and repaired.
 */
package com.im.df.impl.db;

import static org.junit.jupiter.api.Assertions.*;

import com.chemaxon.dif.db.api.datatree.DataTreeImpl;
import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.item.DBItemAbstractImpl;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.im.commons.db.DerbyDatabasePlatform;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.commons.sharing.Roles;
import com.im.commons.sharing.DFSharing;
import com.im.commons.sharing.GrantedSharingPrivilege;
import com.im.commons.sharing.SharingPrivilege;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFView;
import com.im.df.api.capabilities.DFSharedObjectCapability;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.util.xml.XMLUtils;
import com.im.df.impl.db.view.ViewImpl;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.DataTreeInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;
import com.im.ijcs.api.ddl.dto.ScriptXml;
import com.im.ijcs.api.ddl.dto.ViewConfigInfo;
import com.im.ijcs.api.util.DFUser;
import com.im.ijcs.impl.ddl.DDLServiceImpl;
import com.im.ijcs.impl.util.DFUserImpl;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.util.lookup.Lookups;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * A stored schema is read by DtoToSchema as the schema provider does it, and its items are edited
 * through their updaters.
 */
class DtoToSchemaTest {

    private static final String S = "S1";
    private static final String STD = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_";
    /**
     * Each row gives the column name, SQL type, display name and field-type suffix. The same rows
     * build the table columns, the fields with ids "F-" plus the column name, and the checks.
     */
    private static final String[][] COMPOUND_FIELDS = {
        {"NAME", "VARCHAR(100)", "Name", "DBTextImpl"},
        {"COUNT", "INTEGER", "Count", "DBIntegerImpl"},
        {"WEIGHT", "DOUBLE", "Weight", "DBFloatField"},
        {"ACTIVE", "BOOLEAN", "Active", "DBBooleanImpl"},
        {"MADE", "TIMESTAMP", "Made", "DBDateImpl"},
        {"LINK", "VARCHAR(1000)", "Link", "DBURLImpl"},
        {"PICTURE", "BLOB", "Picture", "DBBinaryImpl"},
        {"TAGS", "VARCHAR(4000)", "Tags", "DBTextArrayImpl"}};

    @TempDir
    Path dir;

    private final DFUser alice = new DFUserImpl("alice", List.of(Roles.USER));
    private DerbyDatabasePlatform platform;
    private DDLServiceImpl ddl;

    @BeforeEach
    void storeSchema() throws Exception {
        // The create=true attribute of the Derby URL makes the database if it does not exist yet.
        platform = new DerbyDatabasePlatform(new DriverManagerDataSource("jdbc:derby:" + dir.resolve("db") + ";create=true"));
        IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform).createDatabaseArtifacts();
        ddl = new DDLServiceImpl(S, platform);
        List<OperationDefinition> ops = new ArrayList<>();
        StringBuilder cols = new StringBuilder();
        for (String[] f : COMPOUND_FIELDS) {
            // Joins the rows as "NAME VARCHAR(100), COUNT INTEGER, …", with a comma only between
            // entries.
            cols.append(cols.length() == 0 ? "" : ", ").append(f[0]).append(' ').append(f[1]);
        }
        entity(ops, "E1", "COMPOUNDS", "Compounds", cols.toString());
        for (String[] f : COMPOUND_FIELDS) {
            ops.add(field("E1", "F-" + f[0], f[0], f[2], STD + f[3]));
        }
        entity(ops, "E2", "SAMPLES", "Samples", "COMPOUND_ID INTEGER");
        ops.add(field("E2", "F-COMPOUND_ID", "COMPOUND_ID", "Compound", STD + "DBIntegerImpl"));
        ops.add(OperationDefinitionFactory.addRelationship(S, "R1", "Samples of compound", null,
                "IJC_Default_Implementation_v1_DBRelationship", RelationshipInfo.RelationshipType.MANY_TO_ONE,
                "E2", "F-COMPOUND_ID", "E1", "F-E1", null, null, null, null, null));
        ops.add(OperationDefinitionFactory.addDataTree(S, "E1", "DT", "Compounds and samples",
                "IJC_Default_Implementation_v1_DataTree", null, null));
        ddl.performOperations(ops, null);

        // The one stored data tree is replaced by a copy rooted at E1 with a child vertex over R1,
        // and is stored in the same batch as alice's view, list and script.
        DataTreeInfo dt = ddl.getModel(alice, true, null).getSchemaInfo().getDataTrees().get(0);
        DataTreeInfo withChild = new DataTreeInfo(dt.getId(), dt.getName(), dt.getDescription(), dt.getImplType(),
                "E1", List.of(new DataTreeInfo.ChildVertexDTO("R1", List.of())), List.of(), null, List.of(),
                List.of(), List.of());
        ddl.performOperations(List.of(
                OperationDefinitionFactory.updateDataTree(S, dt, withChild),
                OperationDefinitionFactory.addView(S, "DT", "V", "Grid", "IJC_Default_Implementation_v1_GridView", null,
                        "<grid/>", "alice"),
                OperationDefinitionFactory.addList(S, "F-E1", "L", "Favourites", "IJC_Default_Implementation_v1_List",
                        null, List.of(1, 2), "alice"),
                OperationDefinitionFactory.addScript(S, "DT", "SC", "Hello", "IJC_Default_Implementation_v1_Script",
                        null, InfoUtils.marshall(new ScriptXml("println 'hello'")), "alice")), null);
        // The query is stored last because its XML is saved from a live field expression (name
        // equals "aspirin"), which needs the schema read back first.
        DBSchemaImpl schema = read(true);
        DFField name = schema.getEntities().findItemById("E1").getFields().findItemById("F-NAME");
        String query = XMLUtils.saveBean(DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, name, null, "aspirin"),
                Lookups.fixed(schema));
        ddl.performOperation(OperationDefinitionFactory.addQuery(S, "DT", "Q", "Aspirin",
                "IJC_Default_Implementation_v1_Query", null, query, "alice"), null);
    }

    /**
     * Unlike the shared test schema, these entities get no sequence.
     */
    private void entity(List<OperationDefinition> ops, String id, String table, String name, String columns) {
        OperationDefinition t = OperationDefinitionFactory.addTableSetStd(S, "APP", table, "ID", columns);
        ops.add(t);
        ops.add(OperationDefinitionFactory.addEntity(S, id, t.getID(), null, "ID", "F-" + id,
                "IJC_Default_Implementation_v1_DBEntityStandard", name, null, Map.of()));
        ops.add(field(id, "F-" + id, "ID", "Id", STD + "DBIntegerImpl"));
    }

    private static OperationDefinition field(String entity, String id, String column, String name, String type) {
        return OperationDefinitionFactory.promoteField(S, entity, id, List.of(column), null, null, null, null, name, type,
                0, AbstractFieldInfo.Required.FALSE, null, null);
    }

    private DBSchemaImpl read(boolean ddlRole) throws Exception {
        return read(ddlRole, DFEnvironmentRO.DEV_NULL);
    }

    private DBSchemaImpl read(boolean ddlRole, DFEnvironmentRO env) throws Exception {
        // The user is always alice; ddlRole decides whether the schema is read with the DDL role.
        return NewTypesHost.readSchema(platform, ddl, "alice", ddlRole, env, null);
    }

    @Test
    void readsEveryStoredItem() throws Exception {
        DBSchemaImpl schema = read(true);
        DFEntity compounds = schema.getEntities().findItemById("E1");
        assertEquals("Compounds", compounds.getName());
        // The one extra field is the id field F-E1.
        assertEquals(COMPOUND_FIELDS.length + 1, compounds.getFields().getItems().size());
        for (String[] f : COMPOUND_FIELDS) {
            DFField field = compounds.getFields().findItemById("F-" + f[0]);
            assertEquals(f[2], field.getName());
            assertEquals(STD + f[3], field.getType());
        }
        DFRelationship r = schema.getRelationships().findItemById("R1");
        assertEquals(DFRelationship.Type.MANY_TO_ONE, r.getForward().getType());
        DFDataTree dt = schema.getDataTrees().findItemById("DT");
        DFDataTree.Vertex root = dt.getRootVertex();
        assertSame(compounds, root.getEntity());
        assertEquals("Samples", root.getEdges().get(0).getDestination().getEntity().getName());
        assertEquals("Grid", dt.getViews().findItemById("V").getName());
        assertEquals("Aspirin", ((DataTreeImpl) dt).getQueries().findItemById("Q").getName());
        assertEquals("Hello", ((DataTreeImpl) dt).getScripts().findItemById("SC").getName());
        assertEquals("Favourites", ((DBEntityAbstractImpl) compounds).getLists().findItemById("L").getName());
    }

    @Test
    void editsGoThroughTheUpdatersAndOnlyWithTheDdlRole() throws Exception {
        DBSchemaImpl schema = read(true);
        DBEntityAbstractImpl compounds = (DBEntityAbstractImpl) schema.getEntities().findItemById("E1");
        DFLock lock = schema.getLockable().obtainLock("edit");
        // The new name, description and extended attribute are only collected here. execute stores
        // them, and it needs an environment that holds the schema lock.
        DBItemAbstractImpl.AbstractUpdater u = ((com.im.df.impl.db.entity.DBEntityStandardImpl) compounds).createUpdater();
        u.setNewName("Molecules");
        u.setNewDescription("all molecules");
        u.setNewXAttribute("color", "blue");
        u.execute(EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock));
        DFItem name = compounds.getFields().findItemById("F-NAME");
        DBItemAbstractImpl.AbstractUpdater fu = ((com.im.df.impl.db.field.DBFieldStandard) name).createUpdater();
        fu.setNewName("Title");
        fu.execute(EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock));
        // The lock is released before the reload, which reads without the DDL role.
        lock.release();

        // A fresh read that still shows the edits proves they reached the store.
        DBSchemaImpl reloaded = read(false);
        DBEntityAbstractImpl again = (DBEntityAbstractImpl) reloaded.getEntities().findItemById("E1");
        assertEquals("Molecules", again.getName());
        assertEquals("all molecules", again.getDescription());
        assertEquals("blue", again.getXAttributesImpl().getXAttribute("color"));
        assertEquals("Title", again.getFields().findItemById("F-NAME").getName());

        // Without the DDL role, obtaining a lock throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> reloaded.getLockable().obtainLock("edit"));
    }

    @Test
    void aViewIsACustomItemThroughRenameSharingAndDelete() throws Exception {
        JdbcTemplate db = platform.getJdbcTemplate();
        // The view is stored as a custom item of generic type VIEW under parent DT, owned by
        // alice, and nothing is stored in IJC_VIEWS.
        String stored = "SELECT GENERIC_TYPE, ITEM_ID, OWNER FROM IJC_CUSTOM_ITEMS WHERE ID = 'V'";
        assertEquals(Map.of("GENERIC_TYPE", "VIEW", "ITEM_ID", "DT", "OWNER", "alice"), db.queryForMap(stored));
        assertEquals(0, db.queryForObject("SELECT COUNT(*) FROM IJC_VIEWS", Integer.class));
        ViewConfigInfo view = ((ViewImpl) read(false).getDataTrees().findItemById("DT").getViews().findItemById("V")).getXmlBean();

        // The rename changes only the name; the stored configuration "<grid/>" stays the same.
        ddl.performOperation(OperationDefinitionFactory.updateView(S, "DT", view, view.updateBuilder().setName("Table").build()), null);
        DFView renamed = read(false).getDataTrees().findItemById("DT").getViews().findItemById("V");
        assertEquals("Table", renamed.getName());
        assertEquals("<grid/>", ((ViewImpl) renamed).getItemContent().getConfiguration());

        DFUser bob = new DFUserImpl("bob", List.of(Roles.USER));
        // Bob, a plain user who does not own the view, sees nothing until read sharing is granted
        // to the user role.
        assertEquals(List.of(), ddl.getViewsForUser("DT", bob, SharingPrivilege.READ));
        ddl.performOperation(OperationDefinitionFactory.setSharing(S, "V",
                new DFSharing(Set.of(new GrantedSharingPrivilege(Roles.USER, SharingPrivilege.READ)))), null);
        assertEquals("Table", ddl.getViewsForUser("DT", bob, SharingPrivilege.READ).get(0).getName());
        // Exactly one sharing capability of the reread view reports read sharing.
        assertEquals(1, read(false).getDataTrees().findItemById("DT").getViews().findItemById("V")
                .getCapabilities().stream().filter(c -> c instanceof DFSharedObjectCapability)
                .filter(c -> ((DFSharedObjectCapability) c).isSharedForReading()).count());

        // Deleting the view removes its custom-item row, and a fresh read no longer finds it.
        ddl.performOperation(OperationDefinitionFactory.deleteView(S, "DT", ((ViewImpl) renamed).getXmlBean()), null);
        assertEquals(0, db.queryForObject("SELECT COUNT(*) FROM IJC_CUSTOM_ITEMS WHERE ID = 'V'", Integer.class));
        assertNull(read(false).getDataTrees().findItemById("DT").getViews().findItemById("V"));
    }

    @Test
    void anItemReferringToAMissingOneIsReportedAndItsFixRepairsTheStore() throws Exception {
        // R2 refers to F-GONE, a field that samples does not have.
        ddl.performOperation(OperationDefinitionFactory.addRelationship(S, "R2", "Broken", null,
                "IJC_Default_Implementation_v1_DBRelationship", RelationshipInfo.RelationshipType.MANY_TO_ONE,
                "E2", "F-GONE", "E1", "F-E1", null, null, null, null, null), null);
        List<SchemaErrorInfo> errors = new ArrayList<>();
        // This environment's feedback keeps only schema error messages and drops every other
        // message.
        DFEnvironmentRO collecting = () -> new com.im.commons.progress.ConsoleFeedback() {
            @Override
            public void addMessage(Type type, Object message, Throwable t) {
                if (message instanceof SchemaErrorInfo) {
                    errors.add((SchemaErrorInfo) message);
                }
            }
        };
        // The broken relationship is left out of the schema and reported once, as a relationship
        // error with its id.
        DBSchemaImpl schema = read(true, collecting);
        assertNull(schema.getRelationships().findItemById("R2"));
        assertEquals(1, errors.size());
        SchemaErrorInfo error = errors.get(0);
        assertEquals(SchemaErrorInfo.Type.RELATIONSHIP, error.getType());
        assertEquals("R2", error.getItemId());

        // The loop polls isFixed every 50 ms for at most 100 rounds, about 5 seconds, before
        // asserting it.
        error.fix();
        for (int i = 0; i < 100 && !error.isFixed(); i++) {
            Thread.sleep(50);
        }
        assertTrue(error.isFixed());
        errors.clear();
        // After the fix, a new read reports no errors and the store keeps only R1.
        read(true, collecting);
        assertEquals(List.of(), errors);
        assertEquals(List.of("R1"), ddl.getModel(alice, true, null).getSchemaInfo().getRelationships().stream()
                .map(RelationshipInfo::getId).toList());
    }
}
