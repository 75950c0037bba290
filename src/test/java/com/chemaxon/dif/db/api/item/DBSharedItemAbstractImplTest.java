/*
 * Creates a new Derby database in a temporary directory and uses the DDL service to store data
 * tree DT1 with query Q1, which alice owns. The stored query is then wrapped in a minimal shared
 * item under a schema that has dropped its DDL role. The tests check two things: the owner can
 * rename the query and give it to bob using only the item's own lock, and an edit without any lock
 * is refused and leaves the stored name unchanged. Every result is read back from a freshly loaded
 * model for the user in question.
 */
package com.chemaxon.dif.db.api.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.im.commons.db.DerbyDatabasePlatform;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.commons.sharing.Roles;
import com.im.df.api.capabilities.DFSharedObjectCapability;
import com.im.df.api.capabilities.DFSharedObjectOwnerCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFView;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.DBSchemaJChemImpl;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.ModelInfo;
import com.im.ijcs.api.ddl.dto.QueryInfo;
import com.im.ijcs.api.util.DFUser;
import com.im.ijcs.impl.ddl.DDLServiceImpl;
import com.im.ijcs.impl.util.DFUserImpl;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * A user item is changed under its own lock, also without the DDL role, and its owner can give it
 * away.
 */
class DBSharedItemAbstractImplTest {

    /**
     * The schema id used both when storing items and in the query's update operation.
     */
    private static final String SCHEMA = "S1";

    /**
     * Each test gets a new directory, and so a new empty database.
     */
    @TempDir
    Path dir;

    private DDLServiceImpl ddl;
    private final DFUser alice = new DFUserImpl("alice", List.of(Roles.USER));
    private final DFUser bob = new DFUserImpl("bob", List.of(Roles.USER));
    private Query query;

    @BeforeEach
    void setUp() {
        // The create=true attribute makes Derby create the database on first connect.
        DerbyDatabasePlatform platform = new DerbyDatabasePlatform(
                new DriverManagerDataSource("jdbc:derby:" + dir.resolve("db") + ";create=true"));
        // The metadata tables must exist before the DDL service can store anything.
        IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform).createDatabaseArtifacts();
        ddl = new DDLServiceImpl(SCHEMA, platform);
        // Operations run in list order, so DT1 exists before Q1 is added under it with payload
        // "<q/>" and owner alice.
        ddl.performOperations(List.of(
                OperationDefinitionFactory.addDataTree(SCHEMA, "E1", "DT1", "Tree", "tree", null, Map.of()),
                OperationDefinitionFactory.addQuery(SCHEMA, "DT1", "Q1", "Mine", "query", null, "<q/>", "alice")), null);

        ModelInfo model = ddl.getModel(alice, true, null);
        DBSchemaImpl schema = DBSchemaJChemImpl.createInstance(model, ddl);
        // Registering the tree needs a schema lock; it is taken only for the registration and
        // released straight after.
        DFLock reading = schema.getLockable().obtainLock("reading");
        // The tree is registered so that Query.getParentItem can find DT1 by id.
        Tree tree = new Tree(schema);
        schema.getDataTreeAccess().registerItem(tree, false, EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, reading));
        reading.release();
        // Dropping the DDL role shows that the edits below need only the item's lock.
        schema.setupDdlRole(false);
        QueryInfo q = model.getSchemaInfo().getDataTrees().get(0).getQueries().get(0);
        // Ownership is true when the schema's user name equals the stored owner, as it does for
        // alice here.
        query = new Query(schema, q, Objects.equals(schema.getUsername(), q.getOwner()));
    }

    /**
     * Returns null when the user's model lists no query, which is what alice sees after giving the
     * query away.
     */
    private QueryInfo storedQuery(DFUser user) {
        List<QueryInfo> queries = ddl.getModel(user, true, null).getSchemaInfo().getDataTrees().get(0).getQueries();
        return queries.isEmpty() ? null : queries.get(0);
    }

    @Test
    void ownerRenamesAndGivesAwayWithoutDdlRole() {
        // This is the query's own lock, not the schema's.
        DFLock lock = query.getLockable().obtainLock("edit");
        DFEnvironmentRW env = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock);
        DBItemAbstractImpl.AbstractUpdater u = query.createUpdater();
        u.setNewName("Renamed");
        // The payload is unchanged afterwards because updateInfo returns the DTO as it is and
        // getXmlBean always sets the payload read at construction.
        u.execute(env);
        assertEquals("Renamed", storedQuery(alice).getName());
        assertEquals("<q/>", storedQuery(alice).getPayload());

        // The owner capability is found only while this user owns the item; the handover uses the
        // same environment and lock as the rename, and the lock is released after both.
        DIFUtilities.findCapability(query, DFSharedObjectOwnerCapability.class).giveOwnershipTo("bob", env);
        lock.release();

        assertEquals("bob", query.getOwner());
        assertFalse(query.iAmOwner());
        // After the handover the owner capability disappears but the shared capability stays.
        assertNull(DIFUtilities.findCapability(query, DFSharedObjectOwnerCapability.class));
        assertNotNull(DIFUtilities.findCapability(query, DFSharedObjectCapability.class));
        assertNull(storedQuery(alice));
        assertEquals("bob", storedQuery(bob).getOwner());
        assertEquals("Renamed", storedQuery(bob).getName());
    }

    @Test
    void editWithoutTheItemLockIsRefused() {
        // The environment carries no lock at all.
        DFEnvironmentRW env = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, null);
        DBItemAbstractImpl.AbstractUpdater u = query.createUpdater();
        u.setNewName("Renamed");
        assertThrows(IllegalStateException.class, () -> u.execute(env));
        // The refused edit leaves the originally stored name in place.
        assertEquals("Mine", storedQuery(alice).getName());
    }

    /**
     * The parent of the query: a data tree with nothing but its id.
     */
    private static final class Tree extends DBItemAbstractImpl implements DFDataTree {

        /**
         * The tree needs only its id and schema: the tests use it just as the query's parent, so
         * its other members throw or return null.
         */
        private final DBSchemaImpl schema;

        Tree(DBSchemaImpl schema) {
            super("DT1", "Tree", null);
            this.schema = schema;
        }

        @Override
        public DFSchema getSchema() {
            return schema;
        }

        @Override
        public ItemPersistentInfo getXmlBean() {
            throw new UnsupportedOperationException();
        }

        @Override
        protected AbstractUpdater createUpdater() {
            throw new UnsupportedOperationException();
        }

        @Override
        public DFContainer<DFView> getViews() {
            return null;
        }

        @Override
        public Vertex getRootVertex() {
            return null;
        }

        @Override
        public Handle<DFDataTree> getHandle() {
            // The handle resolves to the tree itself.
            return () -> this;
        }
    }

    /**
     * A query with its payload kept as it is.
     */
    private static final class Query extends DBSharedItemAbstractImpl<QueryInfo> {

        private final DBSchemaImpl schema;
        private final String payload;

        Query(DBSchemaImpl schema, QueryInfo q, boolean iAmOwner) {
            // Sharing, owner, ownership flag, id, name and description all come from the stored
            // DTO.
            super(q.getSharing(), q.getOwner(), iAmOwner, q.getId(), q.getName(), q.getDescription());
            this.schema = schema;
            this.payload = q.getPayload();
        }

        @Override
        protected DFSchema getSchema() {
            return schema;
        }

        @Override
        protected DFItem getParentItem() {
            // Found by id because setUp registered the tree in the schema.
            return schema.findItemById("DT1", DFItem.class);
        }

        @Override
        public DBNameUtils.Validator getNameValidator() {
            return new DBNameUtils.DefaultValidator(DBNameUtils.VType.QUERY);
        }

        @Override
        public QueryInfo getXmlBean() {
            QueryInfo.Builder b = QueryInfo.builder();
            // The superclass fills the common fields first; the type and the payload are set
            // afterwards.
            fillBuilder(b);
            return b.setImplType("query").setPayload(payload).build();
        }

        @Override
        protected CustomItemUpdater createUpdater() {
            // updateInfo adds nothing of its own, and getOperation turns the old and new info into
            // an update of the query under DT1, which is what execute performs.
            return new CustomItemUpdater(this) {
                @Override
                protected QueryInfo updateInfo(QueryInfo dto) {
                    return dto;
                }

                @Override
                protected OperationDefinition getOperation(QueryInfo oldInfo, QueryInfo newInfo) {
                    return OperationDefinitionFactory.updateQuery(SCHEMA, "DT1", oldInfo, newInfo);
                }
            };
        }
    }
}
