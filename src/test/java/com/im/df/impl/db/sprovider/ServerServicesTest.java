/*
 * Builds a Derby database in a temporary directory with one schema, entity, id field and data
 * tree, opens it through the schema provider, and drives the read and modification server services
 * against it for two users. The setup runs before each test and the teardown after it, so each
 * test works on its own database and open lock. Items made through the modification service are
 * checked through the read service, both as their owner and as another user, to show what stays
 * private until shared.
 */
package com.im.df.impl.db.sprovider;

import static org.junit.jupiter.api.Assertions.*;

import com.chemaxon.ijc.export.api.config.ExportFileType;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.im.commons.db.DerbyDatabasePlatform;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.commons.sharing.Roles;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFExportTemplateContent;
import com.im.df.api.dml.DFPythonScriptContent;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.friend.server.IJCModificationServerService;
import com.im.df.api.friend.server.IJCServerService;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.ApiKeyInfo;
import com.im.ijcs.api.ddl.dto.ConnectCustomItemInfo;
import com.im.ijcs.api.ddl.dto.StructureIdMappingInfo;
import com.im.ijcs.api.util.DFUser;
import com.im.ijcs.impl.ddl.DDLServiceImpl;
import com.im.ijcs.impl.util.DFUserImpl;
import java.nio.file.Path;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * A server asks an open local schema for its server services and keeps per-user items with them.
 */
class ServerServicesTest {

    @TempDir
    Path dir;

    /**
     * Set in open and used by close; the lock obtained there is held for the whole test.
     */
    private DFSchemaProvider sp;
    private DFLock lock;
    private DFSchema schema;
    /**
     * Both are capabilities looked up on the opened schema: one reads items per user, the other
     * creates, renames, shares and deletes them.
     */
    private IJCServerService read;
    private IJCModificationServerService modify;
    /**
     * Two users with only the USER role; alice owns the items made, and bob shows what another
     * user sees.
     */
    private final DFUser alice = new DFUserImpl("alice", List.of(Roles.USER));
    private final DFUser bob = new DFUserImpl("bob", List.of(Roles.USER));

    @BeforeEach
    void open() {
        // schema S1: entity E1 over APP.COMPOUNDS, its id field F-E1 over the ID column, a data tree
        DerbyDatabasePlatform platform = new DerbyDatabasePlatform(
                new DriverManagerDataSource("jdbc:derby:" + dir.resolve("db") + ";create=true"));
        // The metadata tables that hold the schema definitions must exist before DDLServiceImpl
        // writes to them.
        IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform).createDatabaseArtifacts();
        DBDatabaseInfo db = platform.getDBInfo();
        // A table set S1 over APP.COMPOUNDS with a VARCHAR column NAME sized 100; ID is added as a
        // separate column so that the entity can take it as its id.
        OperationDefinition t = OperationDefinitionFactory.addTableSetGeneric("S1", "APP", "COMPOUNDS",
                List.of(db.nativeType(Types.VARCHAR, null, 100, null)), List.of("NAME"));
        OperationDefinition id = OperationDefinitionFactory.addColumn("APP", "COMPOUNDS", "ID",
                db.nativeType(Types.INTEGER, null, null, null));
        // The entity and field refer to the table set and column through the IDs of the operations
        // above, so those operations come first in the list.
        new DDLServiceImpl("S1", platform).performOperations(List.of(t, id,
                OperationDefinitionFactory.addEntity("S1", "E1", t.getID(), null, "ID", "F-E1",
                        "IJC_Default_Implementation_v1_DBEntityStandard", "Compounds", null, Map.of()),
                OperationDefinitionFactory.addField("S1", "E1", "F-E1", id.getID(), "Id",
                        "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl", 0,
                        AbstractFieldInfo.Required.FALSE, Map.of()),
                OperationDefinitionFactory.addDataTree("S1", "E1", "DT1", "Tree", "tree", null, Map.of())), null);
        // The provider is built from properties on the same directory, so it opens the database
        // made above.
        sp = DBImplSchemaProvider.createSchemaProvider(Hosts.over(Hosts.props(dir, true)));
        lock = sp.getLockable().obtainLock("open");
        // The write environment drops progress output and carries the open lock.
        DFEnvironmentRW env = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock);
        Hosts.open(sp, env, opts -> true);
        schema = sp.getSchema();
        read = DIFUtilities.findCapability(schema, IJCServerService.class);
        modify = DIFUtilities.findCapability(schema, IJCModificationServerService.class);
    }

    @AfterEach
    void close() {
        // Closing needs an environment over the same lock, which is released only once the schema
        // is closed.
        sp.closeSchema(EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock));
        lock.release();
    }

    @Test
    void listIsCreatedRenamedSharedAndDeletedPerUser() {
        DFEntity entity = schema.getEntities().getItems().get(0);
        // The owner is passed by name here, while reads take a DFUser.
        String id = modify.createDFList(entity.getIdField(), "my list", List.of("my_list"), "d", List.of(1, 2), "alice", null);
        DFList list = read.getListsForUser(entity, alice).get(0);
        assertEquals(id, list.getId());
        // The cast reaches the ids kept by the list implementation, which keeps their order 1, 2.
        assertEquals(List.of(1, 2), ((com.chemaxon.dif.db.api.list.ListImpl) list).getIds());
        assertTrue(read.getListsForUser(entity, bob).isEmpty(), "not shared");

        modify.renameDFItem(list, "renamed", null);
        // The list is fetched again after the rename and then shared, and bob sees it under the
        // new name.
        modify.shareDFItemWithAll(read.getListsForUser(entity, alice).get(0), null);
        List<DFList> bobs = read.getListsForUser(entity, bob);
        assertEquals(1, bobs.size());
        assertEquals("renamed", bobs.get(0).getName());
        assertEquals(1, read.getAllListsForUser(entity, bob).size());
        // Sharing again through bob's copy is refused with UnsupportedOperationException.
        assertThrows(UnsupportedOperationException.class, () -> modify.shareDFItemWithAll(bobs.get(0), null));

        // Deleting through bob's copy also removes the list for alice.
        modify.deleteDFItem(bobs.get(0), null);
        assertTrue(read.getListsForUser(entity, alice).isEmpty());
    }

    @Test
    void queryExportTemplateAndScriptAreReadBackByTheirOwner() {
        DFDataTree tree = schema.getDataTrees().getItems().get(0);
        DFEntity entity = schema.getEntities().getItems().get(0);
        // A query for an id equal to 7 on the entity's id field, owned by alice.
        String q = modify.createDFQuery(tree, DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS,
                entity.getIdField(), null, 7), "q", null, "alice", null);
        // The template content names a CSV file and the single id field to write.
        DFExportTemplateContent content = new DFExportTemplateContent();
        content.setExportFormat(ExportFileType.CSV);
        content.setFileName("out.csv");
        content.setFieldIds(List.of(entity.getIdField().getId()));
        String t = modify.createDFExportTemplate(tree, "csv", null, "alice", content);
        DFPythonScriptContent script = new DFPythonScriptContent();
        script.setScript("print(1)");
        script.setViewId("V1");
        String s = modify.createDFPythonScript(tree, "script", "alice", script);

        // Each of the three kinds is found only for its owner; for bob all three reads are empty.
        DFQuery query = read.getQueriesForUser(tree, alice).get(0);
        assertEquals(q, query.getId());
        assertEquals(t, read.getExportTemplatesForUser(tree, alice).get(0).getId());
        assertEquals(s, read.getPythonScriptsForUser(tree, alice).get(0).getId());
        assertTrue(read.getQueriesForUser(tree, bob).isEmpty());
        assertTrue(read.getExportTemplatesForUser(tree, bob).isEmpty());
        assertTrue(read.getPythonScriptsForUser(tree, bob).isEmpty());

        // Renaming the query object read earlier is enough, and the next read shows the new name.
        modify.renameDFItem(query, "q2", null);
        assertEquals("q2", read.getQueriesForUser(tree, alice).get(0).getName());
        // The items are read again before deleting, and afterwards alice has none of the three
        // kinds.
        for (DFItem item : List.<DFItem>of(read.getQueriesForUser(tree, alice).get(0),
                read.getExportTemplatesForUser(tree, alice).get(0), read.getPythonScriptsForUser(tree, alice).get(0))) {
            modify.deleteDFItem(item, null);
        }
        assertTrue(read.getQueriesForUser(tree, alice).isEmpty());
        assertTrue(read.getExportTemplatesForUser(tree, alice).isEmpty());
        assertTrue(read.getPythonScriptsForUser(tree, alice).isEmpty());
    }

    @Test
    void apiKeysStructuresAndConnectItemsAreKept() {
        // The update keeps key K1 and replaces its hash, so the first key read shows hash2.
        modify.addApiKey(new ApiKeyInfo("K1", "alice", "hash", "first"));
        modify.updateApiKey(new ApiKeyInfo("K1", "alice", "hash2", "second"));
        assertEquals("hash2", read.getApiKeys().get(0).getKeyHash());
        modify.deleteApiKey("K1");
        assertTrue(read.getApiKeys().isEmpty());

        // Mapping M1 is found both by its id and by the value h1 it was stored with.
        modify.addStructureIdMapping(new StructureIdMappingInfo("M1", "h1", "CCO"));
        assertEquals("CCO", read.getStructureById("M1").getStructure());
        assertEquals("M1", read.getMatchingStructures("h1").get(0).getId());

        // Connect items are keyed by user and name: the update replaces payload a with b, and bob
        // gets null for the same name.
        modify.addConnectCustomItem(new ConnectCustomItemInfo("alice", "settings", "a"));
        modify.updateConnectCustomItem(new ConnectCustomItemInfo("alice", "settings", "b"));
        assertEquals("b", read.getConnectCustomItem("alice", "settings").getPayload());
        assertNull(read.getConnectCustomItem("bob", "settings"));
    }
}
