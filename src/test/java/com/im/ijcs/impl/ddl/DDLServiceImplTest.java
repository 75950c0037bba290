/*
 * Exercises DDLServiceImpl against a fresh embedded Derby database in a per-test temporary folder,
 * with the IJC metadata tables created before each test. Tests build model items with
 * OperationDefinitionFactory operations run through performOperation or performOperations. They
 * read the items back through getModel and the per-user item lookups, or count rows straight in
 * the IJC_ tables with the platform's JdbcTemplate. Covered are entity create, rename and delete,
 * table renames, per-user items and their sharing, cascading deletes, isolation between schemas,
 * the cartridge check and operation logging.
 */
package com.im.ijcs.impl.ddl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.im.commons.db.DerbyDatabasePlatform;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.sharing.DFSharing;
import com.im.commons.sharing.GrantedSharingPrivilege;
import com.im.commons.sharing.Roles;
import com.im.commons.sharing.SharingPrivilege;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.DataTreeInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.SchemaInfo;
import com.im.ijcs.api.ddl.dto.ScriptXml;
import com.im.ijcs.api.util.DFUser;
import com.im.ijcs.impl.util.DFUserImpl;
import java.nio.file.Path;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class DDLServiceImplTest {

    /**
     * The service and every operation use schema id S1; deletingTheSchemaKeepsOtherSchemas adds S2
     * on the same database.
     */
    private static final String SCHEMA = "S1";
    /**
     * Implementation type strings passed to promoteField for the integer and the text field.
     */
    private static final String INT_FIELD = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl";
    private static final String TEXT_FIELD = "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBTextImpl";

    /**
     * JUnit gives each test a new directory, so each test starts from an empty database.
     */
    @TempDir
    Path dir;

    private DerbyDatabasePlatform platform;
    private DDLServiceImpl ddl;
    /**
     * Alice and bob both hold Roles.USER while carol holds only EDIT_DATA; the sharing test relies
     * on this split.
     */
    private final DFUser alice = new DFUserImpl("alice", List.of(Roles.USER));
    private final DFUser bob = new DFUserImpl("bob", List.of(Roles.USER));
    private final DFUser carol = new DFUserImpl("carol", List.of(Roles.EDIT_DATA));

    @BeforeEach
    void setUp() {
        // create=true makes Derby create the database under dir/db on the first connection.
        platform = new DerbyDatabasePlatform(new DriverManagerDataSource("jdbc:derby:" + dir.resolve("db") + ";create=true"));
        // Creates the metadata tables that the service writes and that tests query directly, such
        // as IJC_ITEMS and IJC_LOG.
        IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform).createDatabaseArtifacts();
        ddl = new DDLServiceImpl(SCHEMA, platform);
    }

    /**
     * Creates table COMPOUNDS (ID, NAME) and an entity on it with a field per column.
     */
    private InvocationDescription createEntity(String entityId) {
        // Column types come from the platform's database info, so they are native types Derby
        // accepts.
        DBDatabaseInfo db = platform.getDBInfo();
        OperationDefinition table = OperationDefinitionFactory.addTableSetGeneric(SCHEMA, "APP", "COMPOUNDS",
                List.of(db.nativeType(Types.INTEGER, null, null, null), db.nativeType(Types.VARCHAR, null, 100, null)),
                List.of("ID", "NAME"));
        // The entity refers to its table by table.getID(), the id of the table operation run
        // earlier in the same batch, with ID as the key column and F-ID as the key field.
        OperationDefinition entity = OperationDefinitionFactory.addEntity(SCHEMA, entityId, table.getID(), null, "ID",
                "F-ID", "IJC_Default_Implementation_v1_DBEntityStandard", "Compounds", "all compounds", null);
        // The ID field is promoted with Required.AUTO and the NAME field with Required.FALSE;
        // names "ID" and "Name" are the field names the tests expect.
        OperationDefinition idField = OperationDefinitionFactory.promoteField(SCHEMA, entityId, "F-ID", List.of("ID"),
                List.of(Types.INTEGER), Arrays.asList((Object) null), null, table.getID(), "ID", INT_FIELD, 0,
                AbstractFieldInfo.Required.AUTO, List.of(false), null);
        OperationDefinition nameField = OperationDefinitionFactory.promoteField(SCHEMA, entityId, "F-NAME", List.of("NAME"),
                List.of(Types.VARCHAR), Arrays.asList((Object) null), null, table.getID(), "Name", TEXT_FIELD, 0,
                AbstractFieldInfo.Required.FALSE, List.of(false), null);
        // All four operations run in one call, giving one result entry per operation.
        return ddl.performOperations(List.of(table, entity, idField, nameField), null);
    }

    /**
     * Fails the test unless the model holds exactly one entity; the cast assumes that entity is an
     * EntityInfo.
     */
    private EntityInfo onlyEntity(DFUser user) {
        List<AbstractEntityInfo> entities = ddl.getModel(user, true, null).getSchemaInfo().getEntities();
        assertEquals(1, entities.size());
        return (EntityInfo) entities.get(0);
    }

    @Test
    void entityWithTableAndFieldsIsCreatedRenamedDeletedAndTablesDropped() {
        InvocationDescription created = createEntity("E1");
        assertEquals(4, created.getResults().size());

        // buildTableInfo reads the real Derby table, showing the table operation created the NAME
        // column.
        DBTableInfo table = platform.buildTableInfo("APP", "COMPOUNDS", null, null);
        assertNotNull(table.getColumn("NAME"));
        EntityInfo e = onlyEntity(alice);
        assertEquals("Compounds", e.getName());
        assertEquals("APP", e.getSchemaName());
        assertEquals("COMPOUNDS", e.getTableName());
        List<String> fieldNames = new ArrayList<>();
        for (AbstractFieldInfo<?> f : e.getFields()) {
            fieldNames.add(f.getName());
        }
        // Field names follow the promote order and the names given to promoteField, not the column
        // names.
        assertEquals(List.of("ID", "Name"), fieldNames);
        assertEquals(List.of("NAME"), ((FieldInfo) e.getFields().get(1)).getDBColumnNames());

        // updateName gives the renamed entity; updateEntity receives both the old and the new
        // description.
        ddl.performOperation(OperationDefinitionFactory.updateEntity(SCHEMA, e, e.updateName("Molecules")), null);
        assertEquals("Molecules", onlyEntity(alice).getName());

        ddl.performOperation(OperationDefinitionFactory.deleteDFItemXMLMetaData(SCHEMA, SCHEMA, "E1"), null);
        assertTrue(ddl.getModel(alice, true, null).getSchemaInfo().getEntities().isEmpty());
        // A count of 0 shows the delete removed every row of IJC_ITEMS, field items included, not
        // only the entity from the model.
        assertEquals(0, platform.getJdbcTemplate().queryForObject("SELECT COUNT(*) FROM IJC_ITEMS", Integer.class));

        ddl.performOperation(OperationDefinitionFactory.dropMetaDataTables(), null);
        // After dropMetaDataTables, no table in the default schema may keep the IJC_ prefix; the
        // table name is the failure message.
        for (String t : platform.getTableNames(platform.getDefaultSchemaName())) {
            assertFalse(t.startsWith("IJC_"), t);
        }
    }

    @Test
    void userItemsAreSeenByTheOwnerAndOnceSharedByOthers() {
        // V, Q and SC hang on data tree DT, and L hangs on field F-ID; each of these four is owned
        // by alice through the last argument.
        List<OperationDefinition> ops = List.of(
                OperationDefinitionFactory.addDataTree(SCHEMA, "E1", "DT", "Tree", "IJC_Default_Implementation_v1_DataTree",
                        null, null),
                OperationDefinitionFactory.addView(SCHEMA, "DT", "V", "Grid", "IJC_Default_Implementation_v1_GridView", null,
                        "<grid/>", "alice"),
                OperationDefinitionFactory.addQuery(SCHEMA, "DT", "Q", "Query", "IJC_Default_Implementation_v1_Query", null,
                        "<query/>", "alice"),
                OperationDefinitionFactory.addList(SCHEMA, "F-ID", "L", "List", "IJC_Default_Implementation_v1_List", null,
                        List.of(1, 2, 3), "alice"),
                OperationDefinitionFactory.addScript(SCHEMA, "DT", "SC", "Script", "IJC_Default_Implementation_v1_Script",
                        null, InfoUtils.marshall(new ScriptXml("println 1")), "alice"));
        ddl.performOperations(ops, null);

        // The expected order V, Q, L, SC comes from the lookup order in visibleItems, not from
        // creation order.
        assertEquals(List.of("V", "Q", "L", "SC"), visibleItems(alice, SharingPrivilege.READ));
        // Bob holds the same role but sees nothing until the items are shared.
        assertEquals(List.of(), visibleItems(bob, SharingPrivilege.READ));
        assertEquals("<grid/>", ddl.getFullView(ddl.getViewsForUser("DT", alice, SharingPrivilege.READ).get(0)).getConfig());
        // List values given as integers 1, 2, 3 come back as strings.
        assertEquals(List.of("1", "2", "3"), ddl.getListsForUser("E1", "F-ID", List.of("F-ID"), alice,
                SharingPrivilege.READ).get(0).getValues());

        DFSharing readByUsers = new DFSharing(Set.of(new GrantedSharingPrivilege(Roles.USER, SharingPrivilege.READ)));
        for (String id : List.of("V", "Q", "L", "SC")) {
            ddl.performOperation(OperationDefinitionFactory.setSharing(SCHEMA, id, readByUsers), null);
        }
        assertEquals(List.of("V", "Q", "L", "SC"), visibleItems(bob, SharingPrivilege.READ));
        // A query shared for READ alone reports sharing 1; the later READ plus COPY grant reports
        // 3.
        assertEquals(1, ddl.getQueriesForUser("DT", bob, SharingPrivilege.READ).get(0).getSharing());
        // shared for reading only, and only with ROLE_USER
        assertEquals(List.of(), visibleItems(bob, SharingPrivilege.COPY));
        // Carol sees nothing because the grant names Roles.USER and she holds only EDIT_DATA.
        assertEquals(List.of(), visibleItems(carol, SharingPrivilege.READ));

        // sharing with all, as the server does it: READ and COPY for ROLE_USER
        ddl.performOperation(OperationDefinitionFactory.setSharing(SCHEMA, "Q", new DFSharing(Set.of(
                new GrantedSharingPrivilege(Roles.USER, SharingPrivilege.READ),
                new GrantedSharingPrivilege(Roles.USER, SharingPrivilege.COPY)))), null);
        assertEquals(3, ddl.getQueriesForUser("DT", bob, SharingPrivilege.COPY).get(0).getSharing());

        // Bob's model, fetched with false as the second argument, still lists the shared view,
        // query and script on the tree.
        DataTreeInfo dt = ddl.getModel(bob, false, null).getSchemaInfo().getDataTrees().get(0);
        assertEquals("V", dt.getViews().get(0).getId());
        assertEquals("Q", dt.getQueries().get(0).getId());
        assertEquals("SC", dt.getScripts().get(0).getId());
    }

    /**
     * Gathers the ids of views, queries, lists and scripts the user may access with the given
     * privilege, in that fixed order; lists are looked up under entity E1 and field F-ID.
     */
    private List<String> visibleItems(DFUser user, SharingPrivilege privilege) {
        List<String> ids = new ArrayList<>();
        ddl.getViewsForUser("DT", user, privilege).forEach(v -> ids.add(v.getId()));
        ddl.getQueriesForUser("DT", user, privilege).forEach(q -> ids.add(q.getId()));
        ddl.getListsForUser("E1", "F-ID", List.of("F-ID"), user, privilege).forEach(l -> ids.add(l.getId()));
        ddl.getScriptsForUser("DT", user, privilege).forEach(s -> ids.add(s.getId()));
        return ids;
    }

    @Test
    void deletingADataTreeRemovesItsItemsAndTheirSharing() {
        ddl.performOperations(List.of(
                OperationDefinitionFactory.addDataTree(SCHEMA, "E1", "DT", "Tree", "t", null, null),
                OperationDefinitionFactory.addView(SCHEMA, "DT", "V", "Grid", "g", null, "<grid/>", "alice"),
                OperationDefinitionFactory.addQuery(SCHEMA, "DT", "Q", "Query", "q", null, "<query/>", "alice"),
                OperationDefinitionFactory.setSharing(SCHEMA, "Q",
                        new DFSharing(Set.of(new GrantedSharingPrivilege(Roles.USER, SharingPrivilege.COPY))))), null);

        ddl.performOperation(OperationDefinitionFactory.deleteDFItemXMLMetaData(SCHEMA, SCHEMA, "DT"), null);

        // All four tables must be empty, so the delete also removed Q's sharing row; the table
        // name is the failure message.
        for (String table : List.of("IJC_ITEMS", "IJC_VIEWS", "IJC_CUSTOM_ITEMS", "IJC_CUSTOM_ITEMS_SHARING")) {
            assertEquals(0, platform.getJdbcTemplate().queryForObject("SELECT COUNT(*) FROM " + table, Integer.class), table);
        }
    }

    @Test
    void entityUpdateAfterATableRenameStoresTheNewTable() {
        createEntity("E1");
        EntityInfo e = onlyEntity(alice);
        // TableSetInfo wraps the table as read from Derby now, and index 0 picks that table for
        // the new name MOLS.
        OperationDefinition rename = OperationDefinitionFactory.updateTableName(SCHEMA,
                new TableSetInfo(new DBTableInfo[]{platform.buildTableInfo("APP", "COMPOUNDS", null, null)}), 0, "MOLS");
        // The entity update passes the same entity as old and new plus the rename's id, and the
        // stored table name must still become MOLS.
        ddl.performOperations(List.of(rename, OperationDefinitionFactory.updateEntity(SCHEMA, e, e, rename.getID())), null);

        assertEquals("MOLS", onlyEntity(alice).getTableName());
        assertNotNull(platform.buildTableInfo("APP", "MOLS", null, null));
    }

    @Test
    void deletingTheSchemaKeepsOtherSchemas() {
        createEntity("E1");
        // A second service on the same database bound to S2, used to show the S1 delete leaves its
        // data tree alone.
        DDLServiceImpl other = new DDLServiceImpl("S2", platform);
        other.performOperation(OperationDefinitionFactory.addDataTree("S2", "X", "DT2", "Tree", "t", null, null), null);

        // With a null parent and the schema id as item id, the delete targets all of schema S1.
        InvocationDescription d = ddl.performOperation(OperationDefinitionFactory.deleteDFItemXMLMetaData(SCHEMA, null, SCHEMA),
                null);
        // Reads the change type of the first change of the first result list.
        assertEquals(ModelChangeDescription.ChangeType.DELETE, d.getResults().values().iterator().next().get(0).getChangeType());

        SchemaInfo s = ddl.getModel(alice, true, null).getSchemaInfo();
        assertTrue(s.getEntities().isEmpty());
        assertEquals("DT2", other.getModel(alice, true, null).getSchemaInfo().getDataTrees().get(0).getId());
    }

    @Test
    void aCreateReportsTheStoredItemAndCartridgeOperationsFailWithoutTheCartridge() throws Exception {
        InvocationDescription d = createEntity("E1");
        // Index 1 picks the results of the second operation, the entity, which relies on the
        // results map keeping the operations' order.
        ModelChangeDescription c = new ArrayList<>(d.getResults().values()).get(1).get(0);
        assertEquals(ModelChangeDescription.ChangeType.CREATE, c.getChangeType());
        assertEquals("E1", ((EntityInfo) c.getNewItem()).getId());
        // Passes only if the call does not throw for S1.
        platform.checkSchemaExistence(SCHEMA);

        OperationDefinition jcc = OperationDefinitionFactory.addJCCIndexToStdTable("APP", "T", "JCHEMPROPERTIES", 0, 16, 2, 7,
                false, false, false, null, "APP.T_IDX", "NAME", null);
        // The exact exception type and message are checked, so changing the cartridge check's
        // wording breaks this test.
        assertEquals("The cartridge is not installed in this database",
                assertThrows(IllegalStateException.class, () -> ddl.performOperation(jcc, null)).getMessage());
    }

    @Test
    void operationsAreLoggedOnlyWhenLoggingIsEnabled() {
        // The later performOperation calls get no user, yet the log row names alice, the user of
        // this getModel call.
        ddl.getModel(alice, true, null);
        ddl.performOperation(OperationDefinitionFactory.addDataTree(SCHEMA, "E1", "DT1", "Tree", "t", null, null), null);
        ddl.setLoggingEnabled(true);
        ddl.performOperation(OperationDefinitionFactory.addDataTree(SCHEMA, "E1", "DT2", "Tree", "t", null, null), null);

        List<String> logged = platform.getJdbcTemplate().query("SELECT USERNAME, SCHEMA_ID, OPERATION FROM IJC_LOG",
                (rs, i) -> rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3));
        // Only the DT2 operation appears because DT1 ran before logging was enabled.
        assertEquals(List.of("alice S1 addDataTree"), logged);
    }
}
