/*
 * Tests a schema built from the model the DDL service reads back, working against an embedded
 * Derby database made fresh for each test. setUp creates the metadata tables and stores one data
 * tree through the DDL service. It then reads the model for a user, builds the schema from it and
 * registers a live Tree item for that data tree. Each test then edits through the schema's
 * lockable and environment. It compares what the DDL service stores, read again by storedTree,
 * with the state of the live items. Two small nested item classes give the schema just enough of a
 * data tree and an entity to work with.
 */
package com.chemaxon.dif.db.api.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.item.DBItemAbstractImpl;
import com.chemaxon.dif.db.api.item.DBItemsContainer;
import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.spi.CapabilityProvider;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.im.commons.db.DerbyDatabasePlatform;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.commons.sharing.Roles;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.NewTypesHost;
import com.im.df.impl.db.DBSchemaJChemImpl;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.DataTreeInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ModelInfo;
import com.im.ijcs.api.util.DFUser;
import com.im.ijcs.impl.ddl.DDLServiceImpl;
import com.im.ijcs.impl.util.DFUserImpl;
import java.nio.file.Path;
import java.sql.Types;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * A schema built from the model read by the DDL service (the JChem schema the first commit builds) stores the edits of its items' updaters,
 * under the DDL lock, and refuses them without the DDL role.
 */
class DBSchemaImplTest {

    /**
     * Schema id given to the DDL service and to the operations built here, including the update
     * operation made by the tree's updater.
     */
    private static final String SCHEMA = "S1";

    /**
     * JUnit gives each test method its own temporary folder, so every test starts on a new, empty
     * Derby database.
     */
    @TempDir
    Path dir;

    private DerbyDatabasePlatform platform;
    private DDLServiceImpl ddl;
    /**
     * The model is read for this user, who has only the plain user role; the schema takes its user
     * name from that read.
     */
    private final DFUser alice = new DFUserImpl("alice", List.of(Roles.USER));
    private DBSchemaImpl schema;
    private Tree tree;

    @BeforeEach
    void setUp() {
        // With create=true, Derby creates the database in the temporary folder on the first
        // connection.
        platform = new DerbyDatabasePlatform(
                new DriverManagerDataSource("jdbc:derby:" + dir.resolve("db") + ";create=true"));
        // The metadata tables are created before the DDL service is built and stores anything in
        // this database.
        IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform).createDatabaseArtifacts();
        ddl = new DDLServiceImpl(SCHEMA, platform);
        // Stored state every test starts from: data tree DT1 named Tree, on entity E1, with the
        // extended attribute color=red.
        ddl.performOperation(OperationDefinitionFactory.addDataTree(SCHEMA, "E1", "DT1", "Tree", "tree", "a tree",
                Map.of("color", "red")), null);

        ModelInfo model = ddl.getModel(alice, true, null);
        // The schema is built from the model just read, so it starts with DT1 as stored.
        schema = DBSchemaJChemImpl.createInstance(model, ddl);
        // read as DtoToSchema does: register under the reading lock, then set the role
        DFLock reading = schema.getLockable().obtainLock("reading");
        // The model holds only the data tree added above, so index 0 is DT1.
        tree = new Tree(schema, model.getSchemaInfo().getDataTrees().get(0));
        // The environment carries the reading lock, taken on the schema's own lockable.
        schema.getDataTreeAccess().registerItem(tree, false, EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, reading));
        // Released here, so each test starts with no lock held on the schema.
        reading.release();
    }

    /**
     * Reads the model back from the DDL service, so it shows what is stored and not the live item;
     * it also checks that exactly one data tree is stored.
     */
    private DataTreeInfo storedTree() {
        List<DataTreeInfo> trees = ddl.getModel(alice, true, null).getSchemaInfo().getDataTrees();
        assertEquals(1, trees.size());
        return trees.get(0);
    }

    @Test
    void renameAndXAttributeWithDdlRoleAreStored() {
        // With the DDL role granted, the schema's lockable can hand out an edit lock.
        schema.setupDdlRole(true);
        DFLock lock = schema.getLockable().obtainLock("edit");
        DFEnvironmentRW env = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock);

        // The updater collects the new name, and execute builds the update operation through
        // Tree.createUpdater below, for example name Tree becoming Forest.
        DBItemAbstractImpl.AbstractUpdater u = tree.createUpdater();
        u.setNewName("Forest");
        u.execute(env);
        // The attribute is written straight through the item's extended attributes, using the same
        // locked environment.
        tree.getXAttributesImpl().putXAttribute("color", "blue", env);
        // The lock is released before the stored model is read back.
        lock.release();

        DataTreeInfo stored = storedTree();
        assertEquals("Forest", stored.getName());
        assertEquals(Map.of("color", "blue"), InfoUtils.propsToMap(stored.getXAttributes()));
        // The live item carries the same values as the stored definition.
        assertEquals("Forest", tree.getName());
        assertEquals("blue", tree.getXAttributesImpl().getXAttribute("color"));
        // Lookup by id still returns the same Tree instance, so the edits changed the item in
        // place rather than replacing it.
        assertSame(tree, schema.findItemById("DT1", DFDataTree.class));
    }

    @Test
    void sameEditWithoutDdlRoleIsRefusedByTheLock() {
        schema.setupDdlRole(false);
        // Without the role the lockable counts as locked for good, so asking it for a lock throws
        // IllegalStateException.
        assertTrue(schema.getLockable().isLockedForever());
        assertThrows(IllegalStateException.class, () -> schema.getLockable().obtainLock("edit"));
        // a valid lock of something else does not help either
        DFLock other = DBLockingUtilities.createLockableSupport("other").obtainLock("edit");
        DFEnvironmentRW env = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, other);

        // Each of the three edits is expected to throw: an attribute on the tree, an attribute on
        // the schema, and a rename through the updater.
        assertThrows(IllegalStateException.class, () -> tree.getXAttributesImpl().putXAttribute("color", "blue", env));
        assertThrows(IllegalStateException.class, () -> schema.getXAttributesImpl().putXAttribute("color", "blue", env));
        DBItemAbstractImpl.AbstractUpdater u = tree.createUpdater();
        u.setNewName("Forest");
        assertThrows(IllegalStateException.class, () -> u.execute(env));

        // The refused edits leave the stored name and attribute unchanged, and the live value
        // unchanged as well.
        DataTreeInfo stored = storedTree();
        assertEquals("Tree", stored.getName());
        assertEquals(Map.of("color", "red"), InfoUtils.propsToMap(stored.getXAttributes()));
        assertEquals("red", tree.getXAttributesImpl().getXAttribute("color"));
    }

    @Test
    void newItemNeedsTheDdlLockAndDeletedItemLeavesTheSchemaWithItsChildren() {
        schema.setupDdlRole(true);
        // A second tree, DT2, with no child vertices, attributes or sort info, on the same entity
        // E1.
        Tree second = new Tree(schema, new DataTreeInfo("DT2", "Second", null, "tree", "E1", List.of(), List.of(), null,
                List.of(), List.of(), List.of()));
        // Registering it as new with an environment that has no lock is expected to throw. The
        // lookup afterwards shows that nothing was registered.
        assertThrows(IllegalStateException.class, () -> schema.getDataTreeAccess().registerItem(second, true,
                EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, null)));
        assertNull(schema.findItemById("DT2", DFDataTree.class));

        DFLock lock = schema.getLockable().obtainLock("edit");
        DFEnvironmentRW env = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock);
        // Registered under DT1 through the tree's children container, yet the schema's lookup by
        // id finds it.
        tree.children.registerItem(second, true, env);
        assertSame(second, schema.findItemById("DT2", DFDataTree.class));
        // The delete operation for DT1 is applied through the schema while the edit lock is still
        // held.
        schema.applyOperation(OperationDefinitionFactory.deleteDFItemXMLMetaData(SCHEMA, SCHEMA, "DT1"), env);
        lock.release();

        // DT1 is gone from the schema's data tree list and from the lookup by id.
        assertTrue(schema.getDataTrees().getItems().isEmpty());
        assertNull(schema.findItemById("DT1", DFDataTree.class));
        // the item below the deleted one is gone with it
        assertNull(schema.findItemById("DT2", DFDataTree.class));
        // The DDL service no longer stores any data tree either.
        assertTrue(ddl.getModel(alice, true, null).getSchemaInfo().getDataTrees().isEmpty());
    }

    @Test
    void userOfTheSchemaIsTheUserTheModelWasReadFor() {
        // Resolves to the user the model was read for in setUp.
        assertEquals("alice", DIFUtilities.getIJCUsername(schema));
    }

    @Test
    void activateAddsTheCapabilitiesOfTheProvidersAmongTheSchemaBeans() {
        // Empty capability; the anonymous class keeps identity equality, so contains finds only
        // this instance.
        DFCapability cap = new DFCapability() {
        };
        DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
        // The provider gives the capability only when asked about the schema itself and null for
        // any other item, so the tree must not get it.
        beans.registerSingleton("provider", (CapabilityProvider) item -> item == schema ? cap : null);
        // The bean factory is set before activate, which is where the test expects the providers
        // among the beans to be used.
        schema.setSchemaBeanFactory(beans);
        schema.activate();
        assertTrue(schema.getCapabilities().contains(cap));
        assertFalse(tree.getCapabilities().contains(cap));
    }

    @Test
    void columnAddedToTheTableOfAnEntityIsSeenByTheEntity() {
        DBDatabaseInfo db = platform.getDBInfo();
        // Creates table set APP.COMPOUNDS with one INTEGER column, ID, through the DDL service
        // before the schema reads its table set info.
        ddl.performOperation(OperationDefinitionFactory.addTableSetGeneric(SCHEMA, "APP", "COMPOUNDS",
                List.of(db.nativeType(Types.INTEGER, null, null, null)), List.of("ID")), null);
        TableSetInfo tsi = schema.getTableSetInfo("APP", "COMPOUNDS");
        // Entity E1 on APP.COMPOUNDS with ID as its id column; its type std matches what the
        // Entity class reports.
        Entity entity = new Entity(schema, new EntityInfo("E1", "Compounds", null, "std", List.of(), null, null, "APP",
                "COMPOUNDS", "ID", "F-ID", null, tsi));
        // init is called before the entity is registered and the column operation is applied.
        schema.init(new DBSchemaPersistence(), NewTypesHost.manager(platform));
        DFLock lock = schema.getLockable().obtainLock("edit");
        DFEnvironmentRW env = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock);
        // Registered as a new item under the edit lock, unlike the refused attempt in the earlier
        // test.
        schema.getEntityAccess().registerItem(entity, true, env);

        // Adds a VARCHAR column, EXTRA, to the entity's table through the schema.
        schema.applyOperation(OperationDefinitionFactory.addColumn("APP", "COMPOUNDS", "EXTRA",
                db.nativeType(Types.VARCHAR, null, 20, null)), env);
        lock.release();

        // Both the entity's first table info and the schema's table info show the new column,
        // without the entity being registered again.
        assertNotNull(entity.getTableInfos()[0].getColumn("EXTRA"));
        assertNotNull(schema.getTableInfo("APP", "COMPOUNDS").getColumn("EXTRA"));
    }

    /**
     * An entity with nothing but its table.
     */
    private static final class Entity extends DBEntityAbstractImpl {

        /**
         * The two trailing constructor arguments are passed as null.
         */
        Entity(DBSchemaImpl schema, EntityInfo info) {
            super(schema, info, null, null);
        }

        /**
         * Same type as the implementation type given in the EntityInfo of the column test.
         */
        @Override
        public String getType() {
            return "std";
        }

        @Override
        protected String getTableManagerTableType() {
            return "std";
        }

        /**
         * This entity supports neither renaming its table nor updating itself; both calls throw.
         */
        @Override
        public void setTableName(String newTableName, DFEnvironmentRW env) {
            throw new UnsupportedOperationException();
        }

        @Override
        protected AbstractUpdater createUpdater() {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * A data tree with only what the schema needs: its definition and the update operation.
     */
    private static final class Tree extends DBItemAbstractImpl implements DFDataTree {

        /**
         * Kept so getSchema returns the schema this tree was built for.
         */
        private final DBSchemaImpl schema;
        /**
         * Original definition; getXmlBean and the updater take the fields they do not change from
         * it.
         */
        private final DataTreeInfo info;
        private final DBItemsContainer<DFView> views;
        /**
         * Package-private so a test can register a child tree into it directly.
         */
        final DBItemsContainer<DFDataTree> children;

        Tree(DBSchemaImpl schema, DataTreeInfo info) {
            super(info.getId(), info.getName(), info.getDescription());
            this.schema = schema;
            this.info = info;
            this.views = new DBItemsContainer<>(this, "views", true);
            this.children = new DBItemsContainer<>(this, "children", false);
            // Seeds the live attributes from the stored definition, so color=red is visible before
            // any edit.
            initXAttributes(InfoUtils.propsToMap(info.getXAttributes()));
        }

        @Override
        public DFSchema getSchema() {
            return schema;
        }

        @Override
        public DataTreeInfo getXmlBean() {
            // Rebuilds the definition from the live id, name, description and attributes, with the
            // other parts taken from the original info. It therefore reflects edits made on this
            // item.
            return new DataTreeInfo(getId(), getName(), getDescription(), info.getImplType(), info.getEntityId(),
                    info.getChildVertices(), InfoUtils.mapToProps(getXAttributesImpl().getXAttributes()), info.getSortInfo(),
                    List.of(), List.of(), List.of());
        }

        @Override
        protected AbstractUpdater createUpdater() {
            return new AbstractUpdater(this) {
                @Override
                protected OperationDefinition createOperation(ItemPersistentInfo old) {
                    DataTreeInfo o = (DataTreeInfo) old;
                    // The name changes only if name is among the updated properties, and the
                    // attributes go through updatedXAttributes. Every other field is copied from
                    // the old definition, so a rename of Tree to Forest keeps E1 and the child
                    // vertices.
                    DataTreeInfo n = new DataTreeInfo(o.getId(), updatedProps.contains("name") ? newName : o.getName(),
                            o.getDescription(), o.getImplType(), o.getEntityId(), o.getChildVertices(),
                            updatedXAttributes(o.getXAttributes()), o.getSortInfo(), List.of(), List.of(), List.of());
                    // The operation carries both the old and the new definition of the data tree.
                    return OperationDefinitionFactory.updateDataTree(SCHEMA, o, n);
                }
            };
        }

        @Override
        public DFContainer<DFView> getViews() {
            return views;
        }

        @Override
        public Vertex getRootVertex() {
            // This tree has no vertices, so it has no root.
            return null;
        }

        @Override
        public Handle<DFDataTree> getHandle() {
            // The handle always resolves to this instance.
            return () -> this;
        }
    }
}
