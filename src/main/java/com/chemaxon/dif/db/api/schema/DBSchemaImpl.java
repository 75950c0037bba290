package com.chemaxon.dif.db.api.schema;

import java.util.HashMap;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.chemaxon.dif.db.api.DFNewTypeChangeProcessor;
import com.chemaxon.dif.db.api.datatree.DataTreesContainer;
import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.item.DBItemAbstractImpl;
import com.chemaxon.dif.db.api.item.DBItemsContainer;
import com.chemaxon.dif.db.api.item.DBSharedItemAbstractImpl;
import com.chemaxon.dif.db.api.locking.AlwaysLockedLockable;
import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.api.relationship.DBRelationshipsContainer;
import com.chemaxon.dif.db.api.script.ScriptsContainer;
import com.chemaxon.dif.db.spi.CapabilityProvider;
import com.chemaxon.dif.db.spi.ddl.DFContainerAccess;
import com.chemaxon.dif.db.spi.ddl.DFSchemaAccess;
import com.chemaxon.ijc.db.dao.data.generators.DFValueGenerator;
import com.chemaxon.ijc.db.dao.data.generators.ValueGeneratorFactories;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBItemsCache;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFScriptParent;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.DDLService;
import com.im.ijcs.api.ddl.JChemTableManager;
import com.im.ijcs.api.ddl.dto.ImplTypeInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.SchemaInfo;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.springframework.beans.factory.ListableBeanFactory;

/**
 * A schema whose definition is stored by a DDL service. It holds the entities, relationships, data
 * trees, scripts and visibility restrictions, finds every registered item by id, and performs the
 * operations of the item updaters and new types: the stored changes come back to the items (new
 * items through the {@link DFNewTypeChangeProcessor} of their container, updates through
 * {@link DBItemAbstractImpl#handleChanges}, deletions by removing them from their container).
 * <p>
 * Without the DDL role its lockable is locked forever, so every check of the DDL lock fails;
 * user items (views, queries, lists, scripts) can still be added and changed.
 */
public class DBSchemaImpl extends DBItemAbstractImpl implements DFSchema, DFSchemaAccess, DFScriptParent {

    private static final Logger LOG = Logger.getLogger(DBSchemaImpl.class.getName());

    public static final String PROP_ENTITIES = "entities";
    public static final String PROP_RELATIONSHIPS = "relationships";
    public static final String PROP_DATA_TREES = "dataTrees";
    public static final String PROP_PERFORMANCE_MODE = "performanceMode";
    public static final String PROP_VALID = "valid";

    protected final DBItemsCache dbItemsCache;
    private final DBDatabaseInfo dbInfo;
    private final Set<String> metaTableNames;
    private final DDLService ddlService;

    private final DBEntitiesContainer entities = new DBEntitiesContainer(this);
    private final DBRelationshipsContainer relationships = new DBRelationshipsContainer(this);
    private final DataTreesContainer dataTrees = new DataTreesContainer(this);
    private final ScriptsContainer scripts = new ScriptsContainer(this);
    /**
     * Restrictions are added through the access without the schema's monitor; a copy-on-write list
     * lets readers iterate while items are added.
     */
    private final List<Object> visibilityRestrictions = new CopyOnWriteArrayList<>();
    /**
     * Both maps are keyed by item id and change together in indexItem and unindexItem. The schema
     * itself is never in them: findItemById answers its own id directly.
     */
    private final Map<String, DFItem> itemsById = new ConcurrentHashMap<>();
    private final Map<String, DBItemsContainer<?>> containersById = new ConcurrentHashMap<>();

    private final DBLockingUtilities.LockableEx editableLockable;
    /**
     * Replaced by setupDdlRole and invalidate and read by getLockable without locking, so a new
     * lockable is seen at once.
     */
    private volatile DFLockable ddlLockable;
    /**
     * Guarded by the schema's monitor together with dataProvider, so a role set before the
     * provider exists still reaches it.
     */
    private boolean dmlRole;
    private SchemaInfo.PerformanceMode performanceMode;
    private SchemaInfo.PerformanceMode previousPerformanceMode;
    private DBSchemaPersistence persistence;
    private DBSchemaManager manager;
    private ListableBeanFactory beanFactory;
    private DFSchemaProvider schemaProvider;
    private DBSchemaDataProviderAbstract dataProvider;

    /**
     * @param metaTableNames the metadata tables of the database, which hold no data
     */
    protected DBSchemaImpl(DBDatabaseInfo dbInfo, Set<String> metaTableNames, DBItemsCache dbItemsCache,
            DDLService ddlService, String id, String name, String description) {
        super(id, name, description);
        this.dbInfo = dbInfo;
        // Null means no metadata tables, so claimTableOwnership then always returns false.
        this.metaTableNames = metaTableNames == null ? Set.of() : metaTableNames;
        this.dbItemsCache = dbItemsCache;
        this.ddlService = ddlService;
        this.editableLockable = DBLockingUtilities.createLockableSupport("Schema " + name);
        // Until setupDdlRole replaces it, the DDL lock and the user lock are the same lockable.
        this.ddlLockable = editableLockable;
    }

    /**
     * Gives the schema its persistence bean and its database manager.
     */
    public void init(DBSchemaPersistence persistence, DBSchemaManager manager) {
        this.persistence = persistence;
        this.manager = manager;
    }

    public void setSchemaBeanFactory(ListableBeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    // ---- DFSchema

    @Override
    public DFSchema getSchema() {
        return this;
    }

    @Override
    public DFContainer<DFEntity> getEntities() {
        return entities;
    }

    @Override
    public DFContainer<DFRelationship> getRelationships() {
        return relationships;
    }

    @Override
    public DFContainer<DFDataTree> getDataTrees() {
        return dataTrees;
    }

    public DFContainer<DFScript> getScripts() {
        return scripts;
    }

    public DFContainerAccess<DFEntity> getEntityAccess() {
        return entities;
    }

    public DFContainerAccess<DFRelationship> getRelationshipAccess() {
        return relationships;
    }

    public DFContainerAccess<DFDataTree> getDataTreeAccess() {
        return dataTrees;
    }

    public DFContainerAccess<DFScript> getScriptAccess() {
        return scripts;
    }

    public DFContainerAccess<Object> getVisibilityRestrictionsAccess() {
        return (item, newItem, env) -> {
            // Only a new restriction needs the DDL lock; one passed with newItem false is added
            // without a check. Duplicates are not filtered, so the same item added twice is held
            // twice.
            if (newItem) {
                DBLockingUtilities.testDDLLock(this, env);
            }
            visibilityRestrictions.add(item);
        };
    }

    @Override
    public DFContainer<?> findContainer(ModelChangeDescription.PhysicalType type) {
        switch (type) {
            case ENTITY:
                return entities;
            case RELATIONSHIP:
                return relationships;
            case DATATREE:
                return dataTrees;
            case SCRIPT:
                return scripts;
            // Other physical types have no container in the schema; createItem and deleteItem then
            // skip the change or only drop the item from the index.
            default:
                return null;
        }
    }

    /**
     * Makes the item found by {@link #findItemById(String, Class)}; containers call it when they
     * register an item.
     */
    public void indexItem(DFItem item, DBItemsContainer<?> container) {
        // A later item with the same id replaces both the item and its container.
        itemsById.put(item.getId(), item);
        containersById.put(item.getId(), container);
    }

    public void unindexItem(DFItem item) {
        // The two-argument remove only removes the mapping while it still points to this very
        // object, so unindexing a stale item keeps a newer item registered under the same id.
        if (itemsById.remove(item.getId(), item)) {
            containersById.remove(item.getId());
        }
    }

    /**
     * @return the item of the id and class, if it is still held by its container and that by an
     * item still in the schema (an item deleted with its parent is not found any more)
     */
    @Override
    public <T extends DFItem> T findItemById(String id, Class<T> cls) {
        DFItem item = getId().equals(id) ? this : itemsById.get(id);
        return cls.isInstance(item) && isAttached(item) ? cls.cast(item) : null;
    }

    private boolean isAttached(DFItem item) {
        if (item == this) {
            return true;
        }
        DBItemsContainer<?> container = containersById.get(item.getId());
        // Walks up through the parents to the schema. Any ancestor that is not indexed or no
        // longer held by its container hides the item; for example, a field of a removed entity is
        // not found even though it is still indexed.
        return container != null && container.findItemById(item.getId()) == item && isAttached(container.getParent());
    }

    /**
     * @return the data provider made by the first {@link DBSchemaDataProviderAbstract.Factory} of the
     * schema's beans or the default lookup, or null while no factory is registered
     */
    @Override
    public synchronized DFSchemaDataProvider getDataProvider() {
        // Made lazily under the monitor, so at most one provider is kept. While no factory is
        // found, null is returned and the search is repeated on the next call.
        if (dataProvider == null) {
            List<DBSchemaDataProviderAbstract.Factory> factories = findServices(DBSchemaDataProviderAbstract.Factory.class);
            if (!factories.isEmpty()) {
                dataProvider = factories.get(0).create(this);
                dataProvider.setDmlEditorRole(dmlRole);
            }
        }
        return dataProvider;
    }

    @Override
    public DFSchemaProvider getSchemaProvider() {
        return schemaProvider;
    }

    public void setSchemaProvider(DFSchemaProvider schemaProvider) {
        this.schemaProvider = schemaProvider;
    }

    @Override
    public Handle<DFSchema> getHandle() {
        return () -> this;
    }

    @Override
    public SchemaInfo getXmlBean() {
        return new SchemaInfo(getId(), getName(), getDescription(), getPerformanceMode(),
                InfoUtils.mapToProps(getXAttributesImpl().getXAttributes()));
    }

    @Override
    protected AbstractUpdater createUpdater() {
        return new SchemaUpdater(this);
    }

    // ---- roles and locks

    /**
     * @param ddlEditorRole whether the user may change the schema definition; without it the
     * lockable of the schema is locked forever
     */
    public void setupDdlRole(boolean ddlEditorRole) {
        // Only the DDL lockable changes; the user lockable stays editable either way.
        ddlLockable = ddlEditorRole ? editableLockable
                : new AlwaysLockedLockable("Schema " + getName(), NbBundle.getMessage(DBSchemaImpl.class, "MSG_NoDDLRole"));
    }

    /**
     * @param dmlEditorRole whether the user may change the data
     */
    public synchronized void setupDmlRole(boolean dmlEditorRole) {
        this.dmlRole = dmlEditorRole;
        // A provider not yet made gets the role when getDataProvider creates it.
        if (dataProvider != null) {
            dataProvider.setDmlEditorRole(dmlEditorRole);
        }
    }

    /**
     * @return the lockable guarding the definition of the schema and of its structure items
     */
    @Override
    public DFLockable getLockable() {
        return ddlLockable;
    }

    /**
     * @return the lockable under which the user adds views, queries, lists and scripts; it needs
     * no DDL role
     */
    public DFLockable getUserLockable() {
        return editableLockable;
    }

    // ---- life cycle

    /**
     * Called once all items are registered: adds the capabilities of the
     * {@link CapabilityProvider}s among the schema's beans and in the default lookup.
     */
    public void activate() {
        // Beans come before lookup instances. A provider present in both places is asked twice,
        // and a provider returning null adds nothing.
        for (CapabilityProvider p : findServices(CapabilityProvider.class)) {
            DFCapability c = p.create(this);
            if (c != null) {
                addCapability(c);
            }
        }
    }

    /**
     * @return the beans of the type in the schema's bean factory, then the instances in the default
     * lookup
     */
    private <T> List<T> findServices(Class<T> type) {
        List<T> result = new ArrayList<>();
        if (beanFactory != null) {
            result.addAll(beanFactory.getBeansOfType(type).values());
        }
        result.addAll(Lookup.getDefault().lookupAll(type));
        return result;
    }

    /**
     * Marks the schema closed: it cannot be locked any more.
     */
    public void invalidate() {
        ddlLockable = new AlwaysLockedLockable("Schema " + getName(), NbBundle.getMessage(DBSchemaImpl.class, "MSG_Invalid"));
        firePropertyChange(PROP_VALID, true, false);
    }

    // ---- operations

    /**
     * Performs the operation and applies its changes.
     *
     * @return the items created or updated, by id
     */
    public Map<String, DFItem> applyOperation(OperationDefinition op, DFEnvironmentRW env) {
        return applyOperations(List.of(op), env);
    }

    /**
     * Performs the operation; it is not run in the background here.
     */
    public Map<String, DFItem> applyAsyncOperation(OperationDefinition op, DFEnvironmentRW env) {
        return applyOperation(op, env);
    }

    /**
     * Performs the operations in one call of the DDL service and applies their changes. The lock is
     * checked by the callers (the DDL lock for structure items, the user lock for user items).
     *
     * @return the items created or updated, by id
     */
    public Map<String, DFItem> applyOperations(List<OperationDefinition> ops, DFEnvironmentRW env) {
        InvocationDescription inv = ddlService.performOperations(ops, feedback(env));
        return applyChanges(inv, env);
    }

    /**
     * Brings the changes of performed operations to the schema objects: a created item is made by
     * the new type of its container that is a {@link DFNewTypeChangeProcessor} for its type, an
     * updated item takes its new definition, a deleted item leaves its container. When the columns or
     * constraints of a table changed, the entity on it gets the table read again.
     *
     * @return the items created or updated, by id
     */
    public Map<String, DFItem> applyChanges(InvocationDescription inv, DFEnvironmentRW env) {
        Map<String, DFItem> result = new LinkedHashMap<>();
        // Changes are applied in the order of the results. An item created and then updated in the
        // same invocation keeps one entry, at the place of its first change, holding the last
        // object reported for it.
        for (List<ModelChangeDescription> changes : inv.getResults().values()) {
            for (ModelChangeDescription c : changes) {
                // Physical changes never become items; only those that alter the columns or
                // constraints of a table lead to a refresh.
                if (c.getMetaDataType() != ModelChangeDescription.MetaDataType.SCHEMA_ITEM) {
                    SchemaQualifiedName table = changedTable(c);
                    if (table != null) {
                        refreshTable(table);
                    }
                    continue;
                }
                switch (c.getChangeType()) {
                    case CREATE:
                        DFItem created = createItem(c, env);
                        if (created != null) {
                            result.put(created.getId(), created);
                        }
                        break;
                    case UPDATE:
                        DFItem updated = updateItem(c, env);
                        if (updated != null) {
                            result.put(updated.getId(), updated);
                        }
                        break;
                    case DELETE:
                        deleteItem(c, env);
                        break;
                    default:
                        break;
                }
            }
        }
        return result;
    }

    /**
     * @return the table whose columns or constraints changed: an updated table, or the table of an
     * added or dropped column; null for other changes (a created, renamed or dropped table)
     */
    private static SchemaQualifiedName changedTable(ModelChangeDescription c) {
        // Creating, renaming or dropping a table does not match here, so the entities keep their
        // table sets.
        if (c.getPhysicalType() == ModelChangeDescription.PhysicalType.TABLE
                && c.getChangeType() == ModelChangeDescription.ChangeType.UPDATE
                && c.getNewItem() instanceof SchemaQualifiedName) {
            return (SchemaQualifiedName) c.getNewItem();
        }
        if (c.getPhysicalType() == ModelChangeDescription.PhysicalType.COLUMN && c.getParentId() != null) {
            String t = c.getParentId();
            // The parent id is split at its first dot: "APP.COMPOUNDS" gives schema APP and table
            // COMPOUNDS, while "A.B.C" gives schema A and table "B.C". An id without a dot gives
            // null, so nothing is refreshed.
            int dot = t.indexOf('.');
            return dot < 0 ? null : new SchemaQualifiedName(t.substring(0, dot), t.substring(dot + 1));
        }
        return null;
    }

    /**
     * Reads the table again and gives the entity using it its table set with the new table, when the
     * platform can read tables.
     */
    private void refreshTable(SchemaQualifiedName table) {
        DatabasePlatform p = getDatabasePlatform();
        // Only a DatabasePlatformX can build table infos; other platforms leave all entities
        // unchanged.
        if (!(p instanceof DatabasePlatformX)) {
            return;
        }
        for (DFEntity e : entities.getItems()) {
            TableSetInfo old = e instanceof DBEntityAbstractImpl ? ((DBEntityAbstractImpl) e).getTableSetInfo() : null;
            if (old == null) {
                continue;
            }
            DBTableInfo[] tables = old.getTableInfos();
            for (int i = 0; i < tables.length; i++) {
                // Names match case-insensitively, and a table with no schema matches the changed
                // table in any schema.
                if (tables[i].getName().equalsIgnoreCase(table.getTable())
                        && (tables[i].getSchema() == null || tables[i].getSchema().equalsIgnoreCase(table.getSchema()))) {
                    DBTableInfo info = ((DatabasePlatformX) p).buildTableInfo(tables[i].getSchema(), tables[i].getName(),
                            null, null);
                    if (info != null) {
                        tables[i] = info;
                        TableSetInfo nue = old.updateTableInfos(tables);
                        if (old instanceof AbstractJChemTableSetInfo) {
                            // the settings of a structure table are kept in its property table: the set
                            // is read again under its first table
                            dbItemsCache.removeTableSetInfo(new SchemaQualifiedName(tables[0]));
                            nue = dbItemsCache.getTableSetInfo(new SchemaQualifiedName(tables[0]));
                        }
                        dbItemsCache.addTableSetInfo(nue);
                        ((DBEntityAbstractImpl) e).updateTableSetInfo(old, nue);
                    }
                    // Only the first matching table of an entity is read again, and this happens
                    // even when building its info returned null. Later entities are still checked.
                    break;
                }
            }
        }
    }

    private DBItemAbstractImpl findParent(ModelChangeDescription c) {
        String parentId = c.getParentId();
        // A null parent id means the schema itself. A parent id that is unknown or no longer
        // attached gives null, and the change is skipped.
        DFItem parent = parentId == null ? this : findItemById(parentId, DFItem.class);
        return parent instanceof DBItemAbstractImpl ? (DBItemAbstractImpl) parent : null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private DFItem createItem(ModelChangeDescription c, DFEnvironmentRW env) {
        Object dto = c.getNewItem();
        DBItemAbstractImpl parent = findParent(c);
        DFContainer<?> container = parent == null ? null : parent.findContainer(c.getPhysicalType());
        if (container == null) {
            LOG.log(Level.FINE, "No container for the new {0} under {1}", new Object[]{c.getPhysicalType(), c.getParentId()});
            return null;
        }
        // Selection example: with processors A and B in this order, implType "B" picks B, while
        // implType null or "C" falls back to A, the first processor.
        String implType = dto instanceof ImplTypeInfo ? ((ImplTypeInfo) dto).getImplType() : null;
        DFNewTypeChangeProcessor processor = null;
        for (DFNewType<?> nt : container.getNewTypes()) {
            if (nt instanceof DFNewTypeChangeProcessor) {
                if (implType != null && implType.equals(nt.getType())) {
                    processor = (DFNewTypeChangeProcessor) nt;
                    break;
                }
                if (processor == null) {
                    processor = (DFNewTypeChangeProcessor) nt;
                }
            }
        }
        if (processor == null) {
            LOG.log(Level.FINE, "No new type makes the {0} {1}", new Object[]{c.getPhysicalType(), dto});
            return null;
        }
        return (DFItem) processor.applyChangeToModel(dto, env);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private DFItem updateItem(ModelChangeDescription c, DFEnvironmentRW env) {
        // An update must carry an ItemPersistentInfo; any other new item fails this cast.
        ItemPersistentInfo dto = (ItemPersistentInfo) c.getNewItem();
        DFItem item = findItemById(dto.getId(), DFItem.class);
        // Checked before the general case, so a shared item gets its user item definition together
        // with the environment.
        if (item instanceof DBSharedItemAbstractImpl) {
            ((DBSharedItemAbstractImpl) item).handleChanges((com.im.ijcs.api.ddl.dto.UserItemInfo) dto, env);
        } else if (item instanceof DBItemAbstractImpl) {
            ((DBItemAbstractImpl) item).handleChanges(dto);
        }
        // An item that is found but is neither kind is returned unchanged and still reported as
        // updated; a missing item gives null, which applyChanges skips.
        return item;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void deleteItem(ModelChangeDescription c, DFEnvironmentRW env) {
        Object old = c.getOldItem();
        // The old item may be a definition or a bare id. A null gives "null", which matches no
        // item unless one has that id.
        String id = old instanceof ItemPersistentInfo ? ((ItemPersistentInfo) old).getId() : String.valueOf(old);
        DFItem item = findItemById(id, DFItem.class);
        DBItemAbstractImpl parent = findParent(c);
        DFContainer<?> container = parent == null ? null : parent.findContainer(c.getPhysicalType());
        // With a known container, the container unregisters the item; without one, the item is
        // only dropped from the index, so its container may still hold it.
        if (item != null && container instanceof DBItemsContainer) {
            ((DBItemsContainer) container).unregisterItem(item, env);
        } else if (item != null) {
            unindexItem(item);
        }
    }

    private static com.im.commons.progress.DFFeedback feedback(DFEnvironmentRO env) {
        // A null environment reports to DEV_NULL instead of failing.
        return (env == null ? DFEnvironmentRO.DEV_NULL : env).getFeedback();
    }

    // ---- database

    public DDLService getDDLService() {
        return ddlService;
    }

    /**
     * @return the user of the DDL service
     */
    public String getUsername() {
        return ddlService.getUserName();
    }

    public DBDatabaseInfo getDBInfo() {
        return dbInfo;
    }

    public DBSchemaManager getDBSchemaManager() {
        return manager;
    }

    public DatabasePlatform getDatabasePlatform() {
        return manager == null ? null : manager.getDatabasePlatform();
    }

    public JChemTableManager getTableManager() {
        return manager == null ? null : manager.getTableManager();
    }

    public DBItemsCache getDBItemsCache() {
        return dbItemsCache;
    }

    public String getDefaultDBSchemaName() {
        return dbItemsCache.getDefaultSchema();
    }

    /**
     * @return the tables of the database schema; none while the platform cannot list them
     */
    public String[] getAllTableNames(String dbSchemaName) {
        DatabasePlatform p = getDatabasePlatform();
        return p instanceof DatabasePlatformX ? ((DatabasePlatformX) p).getTableNames(dbSchemaName) : new String[0];
    }

    /**
     * @return the table set of the table, or null when there is no such table
     */
    public TableSetInfo getTableSetInfo(String dbSchemaName, String tableName) {
        return dbItemsCache.getTableSetInfo(dbSchemaName, tableName);
    }

    /**
     * @return the table, or null when there is no such table
     */
    public DBTableInfo getTableInfo(String dbSchemaName, String tableName) {
        TableSetInfo tsi = getTableSetInfo(dbSchemaName, tableName);
        if (tsi == null) {
            return null;
        }
        for (DBTableInfo t : tsi.getTableInfos()) {
            if (t.getName().equalsIgnoreCase(tableName)) {
                return t;
            }
        }
        // When no table of the set carries the name, the first table of the set is returned.
        return tsi.getTableInfos()[0];
    }

    public DBTableInfo getTableInfo(SchemaQualifiedName table) {
        return getTableInfo(table.getSchema(), table.getTable());
    }

    /**
     * @return true when the schema takes care of the table itself, so that it is not offered as a
     * plain table: the metadata tables
     */
    public boolean claimTableOwnership(SchemaQualifiedName tableName) {
        for (String meta : metaTableNames) {
            if (meta.equalsIgnoreCase(tableName.getTable())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true for an existing plain table that is no metadata table
     */
    public boolean isStandardTable(String dbSchemaName, String tableName) {
        TableSetInfo tsi = getTableSetInfo(dbSchemaName, tableName);
        // Only a set of exactly TableSetInfo counts; subclasses such as the structure table sets
        // are excluded.
        return tsi != null && tsi.getClass() == TableSetInfo.class
                && !claimTableOwnership(new SchemaQualifiedName(dbSchemaName, tableName));
    }

    /**
     * @return the tables of the database schema that entities use
     */
    public Set<String> getManagedTables(String dbSchemaName) {
        Set<String> names = new HashSet<>();
        for (DFEntity e : entities.getItems()) {
            DBEntityCapability cap = DIFUtilities.findCapability(e, DBEntityCapability.class);
            if (cap != null && cap.getTableInfos() != null) {
                for (DBTableInfo t : cap.getTableInfos()) {
                    // A table with no schema counts as a table of every database schema.
                    if (t.getSchema() == null || t.getSchema().equalsIgnoreCase(dbSchemaName)) {
                        names.add(t.getName());
                    }
                }
            }
        }
        return names;
    }

    /**
     * @return the database schemas other than the default one that hold tables of entities
     */
    public String[] getExtraSchemas() {
        // Case-insensitive and sorted, so "App" and "APP" are listed once, as the form met first.
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (DFEntity e : entities.getItems()) {
            DBEntityCapability cap = DIFUtilities.findCapability(e, DBEntityCapability.class);
            if (cap != null && cap.getTableInfos() != null) {
                for (DBTableInfo t : cap.getTableInfos()) {
                    // Tables with no schema are taken to be in the default schema and are never
                    // listed.
                    if (t.getSchema() != null && !t.getSchema().equalsIgnoreCase(getDefaultDBSchemaName())) {
                        names.add(t.getSchema());
                    }
                }
            }
        }
        return names.toArray(new String[0]);
    }

    /**
     * @param name the type of the generator, e.g. "JChemBase"
     * @return the factory, or null for an unknown type
     */
    public DFValueGenerator.Factory getValueGeneratorFactory(String name) {
        return ValueGeneratorFactories.find(name);
    }

    // ---- performance mode

    /**
     * @return the mode stored with the schema until it is changed
     */
    public synchronized SchemaInfo.PerformanceMode getPerformanceMode() {
        // Read from the DDL service only once, with NORMAL when nothing is stored. After that,
        // only setPerformanceMode changes the cached value.
        if (performanceMode == null) {
            SchemaInfo si = ddlService.getSchemaInfo();
            performanceMode = si == null || si.getPerformanceMode() == null
                    ? SchemaInfo.PerformanceMode.NORMAL : si.getPerformanceMode();
        }
        return performanceMode;
    }

    /**
     * @return the mode before the last change; NORMAL when it never changed
     */
    public synchronized SchemaInfo.PerformanceMode getPreviousPerformanceMode() {
        return previousPerformanceMode == null ? SchemaInfo.PerformanceMode.NORMAL : previousPerformanceMode;
    }

    /**
     * Changes the mode of this open schema; it needs the DDL lock. The mode is not stored.
     */
    public void setPerformanceMode(SchemaInfo.PerformanceMode mode, DFEnvironmentRW env) {
        // The lock is tested before taking the monitor, so a failed check changes nothing and
        // fires no event.
        DBLockingUtilities.testDDLLock(this, env);
        SchemaInfo.PerformanceMode old;
        synchronized (this) {
            // Calling the getter first loads the stored mode, so the previous mode is never left
            // null after a change.
            old = getPerformanceMode();
            previousPerformanceMode = old;
            performanceMode = mode;
        }
        // Fired outside the monitor, so listeners calling back into the schema do not run while it
        // is held.
        firePropertyChange(PROP_PERFORMANCE_MODE, old, mode);
    }

    /**
     * The updater of the schema's name, description and extra attributes. The DDL service has no
     * operation storing the schema's own attributes, so after the lock check it refuses.
     */
    private static final class SchemaUpdater extends AbstractUpdater {

        SchemaUpdater(DBSchemaImpl schema) {
            super(schema);
        }

        @Override
        protected OperationDefinition createOperation(ItemPersistentInfo old) {
            SchemaInfo o = (SchemaInfo) old;
            // The new attribute is put before the deleted one is removed, so when both have the
            // same name the attribute ends up removed.
            Map<String, String> attrs = new HashMap<>(InfoUtils.propsToMap(o.getXAttributes()));
            if (newXAttrName != null) {
                attrs.put(newXAttrName, newXAttrValue);
            }
            if (deletedXAttrName != null) {
                attrs.remove(deletedXAttrName);
            }
            // Only the name and description marked as updated are taken from the updater. The
            // performance mode and the id always come from the old definition.
            SchemaInfo nue = new SchemaInfo(o.getId(), updatedProps.contains(PROP_NAME) ? newName : o.getName(),
                    updatedProps.contains(PROP_DESCRIPTION) ? newDescription : o.getDescription(),
                    o.getPerformanceMode(), InfoUtils.mapToProps(attrs));
            return OperationDefinitionFactory.updateSchema(o.getId(), o, nue);
        }
    }
}
