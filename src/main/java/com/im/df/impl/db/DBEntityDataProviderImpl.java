/*
 * Serves and edits the rows of one database entity. Queries go through the schema data provider,
 * field values are read through an EDPCache built on the entity's DAO, and inserts, deletes and
 * updates go to that DAO. Each write first checks the lock held in the environment and the
 * entity's edit capability. It then adjusts the cached row count and fires ADD, REMOVE or UPDATE
 * events, which evict cache entries, notify listeners and, for ADD and REMOVE, notify relationship
 * data providers. Updates made with an undo manager record one UpdateUndoableEdit per changed row,
 * and these replay old or new values through updateImplLegacy.
 */
package com.im.df.impl.db;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.locking.AlwaysLockedLockable;
import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.api.schema.DBSchemaManager;
import com.chemaxon.ijc.db.dao.data.generators.DFValueGenerator;
import com.chemaxon.ijc.db.dao.data.generators.GuidValueGenerator;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.im.commons.base.ThreadContext;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.dml.TableColumn;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DFDataEditCapability;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFRelationDataException;
import com.im.df.api.dml.DFRelationDataProvider;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFRowData;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.EarlyResultsConsumer;
import com.im.df.api.dml.Operators;
import com.im.df.api.support.DFDao;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.DFUndoConfig;
import com.im.df.api.support.DFUndoManager;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.dao.DBTableUtils;
import com.im.df.impl.db.undo.AbstractUndoableEdit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Database entity data provider implementation.
 *
 */
public class DBEntityDataProviderImpl implements DFEntityDataProvider {

    private static final Logger LOG = Logger.getLogger(DBEntityDataProviderImpl.class.getName());
    /**
     * Sentinel for rowCount meaning the count is not known; any value of 0 or more is a real count
     * that inserts and deletes adjust step by step.
     */
    private static final int ROW_COUNT_UNKNOWN = -1;
    private final DFEntity entity;
    private final DBSchemaImpl schema;
    private final DBSchemaDataProviderImpl sdProvider;
    private final DBSchemaManager manager;
    /**
     * Every write method calls checkLock on this lockable with the environment's lock before
     * touching data.
     */
    private final DBLockingUtilities.LockableEx lockable;
    /**
     * Per-row value cache over the DAO; REMOVE and UPDATE events evict rows from it or clear it
     * completely.
     */
    private final EDPCache edpCache;
    /**
     * Copy-on-write, so a listener may add or remove listeners while fireEvent is iterating
     * without a ConcurrentModificationException.
     */
    private final List<DFEntityDataListener> listeners = new CopyOnWriteArrayList<DFEntityDataListener>();
    /**
     * Set lazily by getRowCount and by all-data queries, adjusted by insert and delete, and reset
     * to unknown by every ADD event.
     */
    private int rowCount = ROW_COUNT_UNKNOWN;

    /**
     * The cache is built from getDao(), which casts the entity, so the entity must be a
     * DBEntityAbstractImpl or construction fails with a ClassCastException.
     */
    public DBEntityDataProviderImpl(DFEntity entity, DBSchemaImpl schema, DBSchemaDataProviderImpl sdProvider, boolean dmlEditorRole) {
        this.entity = entity;
        this.schema = schema;
        this.sdProvider = sdProvider;
        this.manager = schema.getDBSchemaManager();
        edpCache = new EDPCache(entity, getDao());
        // Without the DML editor role the provider gets an AlwaysLockedLockable labelled as
        // read-only, in place of a fresh lockable support.
        this.lockable = dmlEditorRole ? DBLockingUtilities.createLockableSupport("Entity data provider")
                : (DBLockingUtilities.LockableEx) new AlwaysLockedLockable("Data table read-only", NbBundle.getMessage(DBEntityDataProviderImpl.class, "MSG_ForeverLockedEDP"));
    }

    public DFSchemaDataProvider getSchemaDataProvider() {
        return sdProvider;
    }

    @Override
    public DFEntity getEntity() {
        return entity;
    }

    private DFDao getDao() {
        // Cast is unchecked; any other DFEntity implementation raises ClassCastException here and
        // in every DAO-backed method.
        return ((DBEntityAbstractImpl)entity).getDao();
    }

    @Override
    public DFLockable getLockable() {
        return lockable;
    }

    @Override
    public int getRowCount(DFEnvironmentRO env) {
        // The count is computed once and then kept. If the schema's TurnOffInitialLoading
        // attribute parses as true (case-insensitively), no count is run and -1 is returned; the
        // check is repeated on every call while the count stays unknown.
        if (rowCount == ROW_COUNT_UNKNOWN) {
            XAttributeCapability xattr = (XAttributeCapability) DIFUtilities.findCapability(DBEntityDataProviderImpl.this.schema, XAttributeCapability.class);
            if (!Boolean.valueOf(xattr.getXAttribute("TurnOffInitialLoading"))) {
                rowCount = getDao().getRowCount(env);
            }
        }
        return rowCount;
    }

    @Override
    public List<? extends Comparable<?>> queryForIds(DFTermExpression query, SortDirective sort, DFEnvironmentRO env) {
        return queryForIds(query, sort, null, env);
    }

    /**
     * Rejects, with IllegalArgumentException, any expression that refers to a field of another
     * entity. It then delegates to the schema provider with no data tree, and passes the result to
     * updateRowCount so an all-data query refreshes the cached count as a side effect.
     */
    public List<? extends Comparable<?>> queryForIds(DFTermExpression query, SortDirective sort, EarlyResultsConsumer consumer, DFEnvironmentRO env) {
        for (DFField f : DIFUtilities.findAllFieldsInExpression(query)) {
            Preconditions.checkArgument(f.getEntity().equals(entity), "Can't use EntityDataProvider for relational queries. Please use SchemaDataProvider.");
        }
        List<? extends Comparable<?>> ids = sdProvider.queryForIds(entity, null, query, sort, consumer, env);
        updateRowCount(query, ids);
        return ids;
    }

    /**
     * Fetches only the selected field and returns one value per id, in the order of the sorted
     * ids.
     */
    public List<? extends Object> queryForValues(DFTermExpression query, DFField selectField, SortDirective sort, DFEnvironmentRO env) {
        List<? extends DFRowData> data = queryForData(query, Collections.singletonList(selectField), sort, null, env);
        List<Object> values = new ArrayList<>(data.size());
        for (DFRowData row : data) {
            values.add(row.getValue(selectField.getId()));
        }
        return values;
    }

    @Deprecated
    public List<? extends DFRowData> queryForData(DFTermExpression query, List<? extends DFField> fields, SortDirective sort, EarlyResultsConsumer consumer, boolean filterOutNulls, DFEnvironmentRO env) {
        return queryForData(query, fields, sort, consumer, env);
    }

    public List<? extends DFRowData> queryForData(DFTermExpression query, List<? extends DFField> fields, SortDirective sort, EarlyResultsConsumer consumer, DFEnvironmentRO env) {
        // Calls queryForIdsImpl directly, so the same-entity check done in queryForIds is not
        // applied on this path.
        List<? extends Comparable<?>> ids = sdProvider.queryForIdsImpl(entity, null, query, sort, consumer, env);
        updateRowCount(query, ids);
        List<DFRowData> data = new ArrayList<>(ids.size());
        // With no fields requested, rows carry only their id and an empty map, and no values are
        // fetched.
        if (fields.isEmpty()) {
            for (Comparable<?> id: ids) {
                data.add(DFRowData.create(id, Collections.<String, Object>emptyMap()));
            }
        } else {
            // The boolean flag is true only for short result lists: 99 ids pass true, 100 ids pass
            // false.
            Map<Comparable<?>, Map<String, Object>> values = edpCache.fetchValues(ids, ImmutableSet.copyOf(fields), ids.size() < 100, env);
            for (Comparable<?> id: ids) {
                Map<String, Object> row = values.get(id);
                // An id missing from the fetched map still yields a row with an empty map, so the
                // result always has the same size and order as the ids.
                data.add(DFRowData.create(id, row == null ? Collections.<String, Object>emptyMap() : row));
            }
        }
        return data;
    }

    @Deprecated
    public List<? extends Comparable<?>> queryForIds(DFDataTree dataTree, DFTermExpression query, SortDirective sort, DFEnvironmentRO env) {
        // Deprecated form; the data-tree query neither passes a consumer nor updates the row
        // count.
        return sdProvider.queryForIds(dataTree, query, sort, null, env);
    }

    public List<? extends Comparable<?>> sortIds(List<? extends Comparable<?>> ids, SortDirective sort, DFEnvironmentRO env) {
        // Sorting is done by the database: an IN_LIST query on the id field containing exactly
        // these ids is run with the requested sort. Ids that the query no longer matches drop out
        // of the result.
        DFTermExpression query = DFTermsFactory.createFieldOperatorValueExpr(Operators.IN_LIST, entity.getIdField(), null, ids.toArray());
        List<? extends Comparable<?>> result = queryForIds(query, sort, env);
        // With a null query only the forever-locked branch of updateRowCount can apply.
        updateRowCount(null, result);
        return result;
    }

    /**
     * An all-data query gives an exact count; for example, an all-data result of 250 ids sets
     * rowCount to 250. Any other query resets the count to unknown only when the entity is locked
     * forever, and otherwise leaves it unchanged.
     */
    void updateRowCount(DFTermExpression executedQuery, List<? extends Comparable<?>> resultIds) {
        if ((executedQuery != null) && executedQuery.isAllData()) {
            rowCount = resultIds.size();
        } else if (DIFUtilities.getLockable(entity).isLockedForever()) {
            rowCount = ROW_COUNT_UNKNOWN;
        }
    }

    @Override
    public Map<Comparable<?>, Map<String, Object>> getData(final List<? extends Comparable<?>> ids, DFEnvironmentRO env) {
        return edpCache.fetchValues(ids, env);
    }

    @Override
    public Map<Comparable<?>, Map<String, Object>> getData(final List<? extends Comparable<?>> ids, Set<? extends DFField> fields, DFEnvironmentRO env) {
        // A null or empty field set means all fields.
        if (fields != null && !fields.isEmpty()) {
            // When only the id field is asked for, the maps are built from the ids without a
            // database read. For example, ids [5, 7] give {5: {id: 5}, 7: {id: 7}}, including ids
            // whose rows may no longer exist.
            if (fields.size() == 1 && entity.getIdField().equals(fields.iterator().next())) {
                String idFieldId = entity.getIdField().getId();
                Map<Comparable<?>, Map<String, Object>> data = Maps.newHashMap();
                for (Comparable<?> id : ids) {
                    Map<String, Object> values = Maps.newHashMap();
                    values.put(idFieldId, id);
                    data.put(id, values);
                }
                return data;
            } else {
                return edpCache.fetchValues(ids, fields, env);
            }
        } else {
            return edpCache.fetchValues(ids, env);
        }
    }

    @Override
    public Map<Comparable<?>, Map<String, Object>> getData(DFDataTree dataTree, List<? extends Comparable<?>> ids, Set<? extends DFField> fields, DFEnvironmentRO env) {
        // Before fetching, the cache is given the query that produced these ids. This is the
        // tree's default result set's last executed query, or else a DFTermExpression stored as
        // the "query" property of the current ThreadContext; if neither is available, the cache's
        // query is left as it was.
        if (sdProvider.hasDefaultResultSet(dataTree)) {
            DFResultSet rs = sdProvider.getDefaultResultSet(dataTree, false, env);
            DFTermExpression query = rs.getLastExecutedQuery();
            edpCache.setQuery(query);
        } else {
            Object prop = ThreadContext.getCurrent().getProperty("query");
            if (prop instanceof DFTermExpression) {
                DFTermExpression query = (DFTermExpression)prop;
                edpCache.setQuery(query);
            }
        }
        return getData(ids, fields, env);
    }

    @Override
    public Map<Comparable<?>, Map<String, Object>> getWrappedData(List<? extends Comparable<?>> ids, DFEnvironmentRO env) {
        return edpCache.fetchWrappedValues(ids, env);
    }

    public DFUpdateInfo insert(Map<String, Object> values, Map<String, Object> insertOptions, DFEnvironmentRW env) {
        // A mutable one-element list is used so the batch path below does all of the checking and
        // event firing.
        List<Map<String, Object>> one = new ArrayList<>();
        one.add(values);
        List<DFUpdateInfo> result = insert(one, insertOptions, env);
        return result.get(0);
    }

    /**
     * Checks the lock and the INSERT capability, then inserts each map. Only results without an
     * exception and not flagged as duplicate count as new rows. For example, 3 maps with one
     * failure and one duplicate add 1 to a known count and put 1 id in the ADD event.
     */
    public List<DFUpdateInfo> insert(List<Map<String, Object>> values, Map<String, Object> insertOptions, DFEnvironmentRW env) {
        lockable.checkLock(env.getLock());
        if (!DIFUtilities.isEntityDataEditable(entity, DFDataEditCapability.Type.INSERT)) {
            throw new IllegalStateException("Internal error: entity insert operation is locked.");
        }
        List<DFUpdateInfo> updateResults = insertAll(values, insertOptions, env);
        List<Comparable<?>> insertedIds = new ArrayList<>();
        for (DFUpdateInfo updateResult : updateResults) {
            if (updateResult.getException() == null) {
                if (!updateResult.isDuplicate()) {
                    if (rowCount >= 0) {
                        rowCount += 1;
                    }
                    insertedIds.add(updateResult.getId());
                }
            }
        }
        // No event is fired when nothing new was inserted, so the cached count survives a batch
        // made only of duplicates or failures.
        if (!insertedIds.isEmpty()) {
            fireEvent(EventType.ADD, Collections.unmodifiableList(insertedIds));
        }
        return updateResults;
    }

    private List<DFUpdateInfo> insertAll(List<Map<String, Object>> values, Map<String, Object> insertOptions, DFEnvironmentRW env) {
        // One DAO call per map, with results kept in input order; errors the DAO reports inside
        // DFUpdateInfo do not stop the loop.
        List<DFUpdateInfo> result = Lists.newArrayList();
        DFDao dao = getDao();
        for (Map<String, Object> value: values) {
            DFUpdateInfo info = dao.insert(value, insertOptions, env);
            result.add(info);
        }
        return result;
    }

    public DFUpdateInfo insertOrFindRow(final Map<String, Object> values, final Map<String,Object> options, final String lookupID, final DFEnvironmentRW rw) {
        // Runs the lookup and the insert in one Spring transaction on the schema provider's
        // transaction manager, passing the same environment as both the read and the write
        // environment. Unlike insert, this path fires no event and does not adjust rowCount.
        TransactionTemplate tt = new TransactionTemplate(sdProvider.getTransactionManager());
        return (DFUpdateInfo)tt.execute(new TransactionCallback() {
            @Override
            public Object doInTransaction(TransactionStatus transactionStatus) {
                return doInsertRow(values, options, lookupID, rw, rw);
            }
        });
    }

    private DFUpdateInfo doInsertRow(Map<String, Object> values, Map<String,Object> options, String lookupID, DFEnvironmentRO ro, DFEnvironmentRW rw) {
        lockable.checkLock(rw.getLock());
        if (!DIFUtilities.isEntityDataEditable(entity, DFDataEditCapability.Type.INSERT)) {
            throw new IllegalStateException("Internal error: entity insert operation is locked.");
        }
        Comparable<?> pk = null;
        // With a lookup field id, the row whose field equals the supplied value is searched first,
        // and the first matching id is returned without inserting anything.
        if (lookupID != null) {
            String etyName = entity.getName();
            DFField fld = (DFField)entity.getFields().findItemById(lookupID);
            Object lookup = values.get(lookupID);
            LOG.log(Level.FINE, "  looking up required value for {0} -> {1}",
                    new Object[] { etyName, lookup });

            Map<String,Object> opts = new HashMap<>();
            DFTermExpression query = DFTermsFactory.createFieldOperatorValueExpr(Operators.EQUALS, fld, opts, new Object[] {lookup});
            // This EQUALS query also goes through updateRowCount, which may reset the count when
            // the entity is locked forever.
            List<? extends Comparable<?>> ids = queryForIds(query, SortDirective.EMPTY, ro);
            if (ids.size() > 0) {
                pk = ids.get(0);
                LOG.log(Level.FINE, "  found PK {0}", pk);
            } else {
                LOG.log(Level.FINE, "  need to insert required row with value {0}", lookup);
            }
            if (pk != null)
                return DFUpdateInfo.create(getEntity().getSchema().getHandle(), pk, false);
        }
        
        DBEntityAbstractImpl dbEntity = (DBEntityAbstractImpl)entity;
        DFValueGenerator valGenerator = dbEntity.getValueGenerator();

        // The generated id is written into the caller's values map, which is modified in place.
        if (valGenerator instanceof GuidValueGenerator) {
            Object newRowId = ((GuidValueGenerator)valGenerator).createValue();
            values.put(entity.getIdField().getId(), newRowId);
        }

        // Generate a GUID for every text-typed primary key column of the entity's first table
        // other than the id field column.
        DFField idField = dbEntity.getIdField();
        Optional<TableColumn> idColumn = DBTableUtils.tableColumnForField(idField);
        if (idColumn.isPresent()) {
            String idColumnName = idColumn.get().getColumn();
            TableSetInfo tsi = dbEntity.getTableSetInfo();
            // Always work only with the first table only (the primary one)
            DBTableInfo ti = tsi.getTableInfos()[0];

            // Column names are compared ignoring case and null names are skipped. For example,
            // with primary key columns (ID, CODE) and the id field on ID, only CODE is examined;
            // if CODE has a TEXT key type, its field receives a new GUID that overwrites any value
            // the caller gave.
            List<String> pkColumns = Lists.newArrayList();
            for (String col : ti.getPrimaryKeyColumns()) {
                if (col != null && !idColumnName.equalsIgnoreCase(col)) {
                    pkColumns.add(col);
                }
            }
            for (String pkColumn : pkColumns) {
                DBColInfo colInfo = ti.getColumn(pkColumn);
                DBDatabaseInfo.PKType pkType = colInfo.getColumnType().getPrimaryKeyType();
                if (pkType == DBDatabaseInfo.PKType.TEXT) {
                    DFField field = DIFUtilities.fieldForColumn(dbEntity, pkColumn);
                    values.put(field.getId(), Utils.createGuid());
                }
            }
        }

        // Inserts the values map with any generated keys added.
        return this.getDao().insert(values, options, rw);
    }

    public int deleteIds(final List<? extends Comparable<?>> ids, final DFEnvironmentRW env) {
        // Checks the lock and the DELETE capability before any data is removed.
        lockable.checkLock(env.getLock());
        if (!DIFUtilities.isEntityDataEditable(entity, DFDataEditCapability.Type.DELETE)) {
            throw new IllegalStateException("Internal error: entity delete operation is locked.");
        }
        List<? extends Comparable<?>> succesfulDeletes = doDeleteIds(ids, env);
        // Only a known count is adjusted. For example, a count of 10 with 3 ids requested and 2
        // deleted becomes 8, and the method returns 2. A null DAO result makes the count unknown,
        // and the method returns -1.
        if (rowCount >= 0) {
            if (succesfulDeletes == null || rowCount == ROW_COUNT_UNKNOWN) {
                rowCount = ROW_COUNT_UNKNOWN;
            }else {
                rowCount -= succesfulDeletes.size();
            }
        }
        // The REMOVE event carries every requested id, not just the deleted ones, so the cache
        // evicts them all; it is fired even for an empty list.
        fireEvent(EventType.REMOVE, new ArrayList(ids));
        return succesfulDeletes == null ? -1 : succesfulDeletes.size();
    }

    private List<? extends Comparable<?>> doDeleteIds(final List<? extends Comparable<?>> ids, final DFEnvironmentRW env) {
        LOG.log(Level.FINE, "Deleting {0} ids", ids.size());
        // An empty list returns at once without opening a transaction.
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        TransactionTemplate tt = new TransactionTemplate(sdProvider.getTransactionManager());
        // The DAO deletion runs inside one Spring transaction from the schema provider's
        // transaction manager.
        List<? extends Comparable<?>> values = tt.execute(new TransactionCallback<List<? extends Comparable<?>>>() {
            @Override
            public List<? extends Comparable<?>> doInTransaction(final TransactionStatus status) {
                return getDao().deleteIds(ids, env);
            }
        });
        return values;
    }

    @Deprecated
    public Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updateDescriptors,
            DFUndoConfig undoConfig, DFEnvironmentRW env, boolean fireEvents) {
        // Deprecated; undoConfig is ignored and no undo is recorded.
        return updateImpl(updateDescriptors, null, null, true, fireEvents, env);
    }

    @Deprecated
    public Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updateDescriptors,
            DFUndoConfig undoConfig, DFEnvironmentRW env) {
        return updateImpl(updateDescriptors, null, null, true, true, env);
    }

    public Map<DFUpdateDescription, DFUpdateResult> update(
            List<DFUpdateDescription> updateDescriptions, DFEnvironmentRW env) {
        // Every public update variant checks relationship fields and validates before writing;
        // only the undo-manager variant records undo steps.
        return updateImpl(updateDescriptions, null, null, true, true, env);
    }
    
    public Map<DFUpdateDescription, DFUpdateResult> update(
            List<DFUpdateDescription> updateDescriptions, DFEnvironmentRW env, boolean fireEvents) {
        return updateImpl(updateDescriptions, null, null, true, fireEvents, env);
    }

    public Map<DFUpdateDescription, DFUpdateResult> update(List<DFUpdateDescription> updateDescriptions, DFUndoManager undoManager, String undoMsg, DFEnvironmentRW env) {
        return updateImpl(updateDescriptions, undoManager, undoMsg, true, true, env);
    }

    private void checkFieldsInRelationships(List<DFUpdateDescription> descriptors) {
        // Any descriptor that changes a field used in one of this entity's relationships aborts
        // the call with a DFRelationDataException, whose localized message names that field. Field
        // ids are indexed once so each check is a map lookup.
        Set<DFField> fieldsUsedInRelationships = DIFUtilities.findFieldsUsedInRelationships(entity);
        Map<String, DFField> idsOfFieldsUsedInRelationships = new HashMap<>();
        for (DFField f : fieldsUsedInRelationships) {
            idsOfFieldsUsedInRelationships.put(f.getId(), f);
        }
        for (DFUpdateDescription d : descriptors) {
            Set<String> idsOfFieldsToBeUpdated = d.getValuesToUpdate().keySet();
            for (String id : idsOfFieldsToBeUpdated) {
                if (idsOfFieldsUsedInRelationships.containsKey(id)) {
                    DFField f = idsOfFieldsUsedInRelationships.get(id);
                    String msg = NbBundle.getMessage(DBEntityDataProviderImpl.class, "MSG_FieldIsPartOfRelationship", f.getName());
                    throw new DFRelationDataException(msg, f);
                }
            }
        }
        
    }

    /**
     * Order matters. The lock, the UPDATE capability, relationship fields, entity consistency and
     * field editability are all checked before the DAO is called, so one bad descriptor rejects
     * the whole batch before any row is written. The non-empty precondition is enforced only when
     * assertions are enabled.
     */
    Map<DFUpdateDescription, DFUpdateResult> updateImpl(List<DFUpdateDescription> updateDescriptors, DFUndoManager undoManager, String undoMsg, boolean checkFieldsInRelationships, boolean fireEvents, DFEnvironmentRW env) {
        assert !updateDescriptors.isEmpty();

        lockable.checkLock(env.getLock());
        if (!DIFUtilities.isEntityDataEditable(entity, DFDataEditCapability.Type.UPDATE)) {
            throw new IllegalStateException("Internal error: entity update operation is locked.");
        }
        if (checkFieldsInRelationships) { checkFieldsInRelationships(updateDescriptors); }

        // Field ids already validated are remembered; for example, 100 descriptors touching the
        // same two fields cost only two lookups.
        Set<String> checkedEditableFieldsCache = new HashSet<>();
        // The reference entity is the first descriptor's entity, and every other descriptor must
        // equal it.
        DFEntity ety = updateDescriptors.get(0).getEntity();
        for (DFUpdateDescription ud : updateDescriptors) {
            if (!ety.equals(ud.getEntity())) {
                throw new IllegalArgumentException("All update descriptors must be created for " + ety.getName());
            }

            for (String fieldId : ud.getValuesToUpdate().keySet()) {
                if (!checkedEditableFieldsCache.contains(fieldId)) {
                    DFField f = (DFField) ety.getFields().findItemById(fieldId);
                    if (f == null) {
                        throw new IllegalArgumentException("Field not found in entity: " + fieldId);
                    }
                    if (!DFFields.hasEditableValues(f)) {
                        throw new IllegalStateException("Internal error: field update operation is locked: " + f.getName());
                    }
                    checkedEditableFieldsCache.add(fieldId);
                }
            }
        }

        // Original data are read only when an undo manager needs them
        Map<DFUpdateDescription, DFUpdateResult> result = doUpdate(updateDescriptors, undoManager != null, env);
        // All edits of the call are grouped into one complex undo step. stopComplexUndo runs in
        // finally, so an exception while adding edits cannot leave the group open.
        if (undoManager != null) {
            undoManager.startComplexUndo(undoMsg, lockable, env.getLock());
            try {
                for (DFUpdateDescription desc : result.keySet()) {
                    DFUpdateResult r = result.get(desc);
                    // Failed descriptors get no undo edit; each changed row of a successful one
                    // pairs its original values with the descriptor's new values.
                    if (r.getException() != null) {
                        continue;
                    }
                    Map <Object, Map<String, Object>> origData = r.getOriginalData();

                    for (Comparable<?> newId : r.getChangedRowsIds()) {
                        undoManager.addUndoableEdit(new UpdateUndoableEdit(newId, origData.get(newId), desc.getValuesToUpdate()));
                    }

                }
            } finally {
                undoManager.stopComplexUndo(lockable);
            }
        }
        // Without events, no per-row eviction happens, so the whole cache is cleared to avoid
        // serving stale values; listeners are not told.
        if (fireEvents) {
            fireUpdateEvents(updateDescriptors, result);
        } else {
            edpCache.clear();
        }
        return result;
    }

    private Map<DFUpdateDescription, DFUpdateResult> doUpdate(List<DFUpdateDescription> updateDescriptors, boolean readOriginalData, DFEnvironmentRW env) {
        return getDao().update(updateDescriptors, readOriginalData, env);
    }

    /**
     * Merges the changed ids of all descriptors, keeping duplicates; for example, [1, 2] and [2,
     * 3] give [1, 2, 2, 3]. A single null list stands for all rows and turns the event into an
     * all-rows update that clears the cache.
     */
    void fireUpdateEvents(List<DFUpdateDescription> updateDescriptors,
            Map<DFUpdateDescription, DFUpdateResult> result) {
        List updatedIds = new ArrayList();

        for (DFUpdateDescription ud : updateDescriptors) {
            List updatedIdsForSingleUpdate = result.get(ud).getChangedRowsIds();
            // null means all records were updated
            if (updatedIdsForSingleUpdate == null) {
                updatedIds = null;
                break;
            }
            updatedIds.addAll(updatedIdsForSingleUpdate);
        }
        fireEvent(EventType.UPDATE, updatedIds);
    }


    /**
     * Used by undo and redo. It updates one row with the relationship check on and events off,
     * then fires its own UPDATE for the changed ids. A RuntimeException is rethrown as is, and any
     * other exception is wrapped in an IllegalArgumentException. A failure with no exception is
     * reported as a missing row.
     */
    private DFUpdateInfo updateImplLegacy(Comparable<?> id, Map<String, Object> data, DFEnvironmentRW env) {
        DFUpdateDescription updateDesc = DFUpdateDescription.create(entity, id, data);
        Map<DFUpdateDescription, DFUpdateResult> result = updateImpl(Collections.singletonList(updateDesc), null, null, true, false, env);
        DFUpdateResult r = result.get(updateDesc);
        if (!r.isSuccessful()) {
            Exception exc = r.getException();
            if (exc instanceof RuntimeException) {
                throw (RuntimeException)exc;
            }
            IllegalArgumentException e = (exc == null)
                    ? new IllegalArgumentException("Row does not exist: " + id)
                    : new IllegalArgumentException(exc.getLocalizedMessage(), exc);
            throw e;
        }
        fireEvent(EventType.UPDATE, r.getChangedRowsIds());
        return DFUpdateInfo.create(getEntity().getSchema().getHandle(), id, false);
    }

    @Override
    public void addDFEntityDataListener(DFEntityDataListener listener) {
        // Duplicates are allowed, so a listener added twice is notified twice.
        listeners.add(listener);
    }

    public void removeDFEntityDataListener(DFEntityDataListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void reloadData() {
        fireUpdateAll();
    }

    public void fireUpdateAll() {
        fireEvent(EventType.UPDATE, null);
    }

    enum EventType {
        ADD, REMOVE, UPDATE
    }

    void fireEvent(EventType type, List<? extends Comparable<?>> ids) {
        fireEvent(type, ids, null, null);
    }

    /**
     * Cache eviction comes before the listeners are notified, so a listener that reads data in its
     * callback gets fresh values. A null id list clears the whole cache and produces an event
     * without ids.
     */
    void fireEvent(EventType type, List<? extends Comparable<?>> ids, String idOfFieldEngagedInRelationship, Collection<String> fieldsIds) {
        if ((type == EventType.REMOVE) || (type == EventType.UPDATE)) {
            if (ids != null) {
                edpCache.removeRowsFromCache(ids);
            } else {
                edpCache.clear();
            }
        }

        DFEntityDataEvent evt = ids == null ? new DFEntityDataEvent(this)
                : new DFEntityDataEvent(this, (List) ids, idOfFieldEngagedInRelationship, fieldsIds);
        // ADD always makes the count unknown, even right after insert has incremented it.
        if (type == EventType.ADD) {
            rowCount = ROW_COUNT_UNKNOWN;
        }
        for (DFEntityDataListener l: listeners) {
            switch (type) {
                case ADD:
                    l.rowsAdded(evt);
                    break;
                case REMOVE:
                    l.rowsDeleted(evt);
                    break;
                case UPDATE:
                    l.rowsUpdated(evt);
                    break;
                default:
                    // Not reachable with the three current constants.
                    throw new IllegalStateException("Expecting EventType, but got: " + type);
            }
        }
        /* to ensure consistency in choosers the relations should fire accordingly 
         * and any Lookup presenting them keep up
         */
        if (type == EventType.REMOVE) {
            // This class fires ADD and REMOVE only with non-null id lists, which Sets.newHashSet
            // needs. Each relationship using this entity has its forward data provider notified
            // when that provider is the DB implementation.
            List<DFRelationship> relations = DIFUtilities.findUsagesInRelationships(entity);
            for (DFRelationship rel : relations) {
                DFRelationDataProvider relProv = ((DBSchemaDataProviderImpl)this.getSchemaDataProvider()).getRelationshipDataProvider(rel.getForward());
                if (relProv instanceof DBRelationDataProviderImpl) {
                    ((DBRelationDataProviderImpl)relProv).fireRemoved(this.entity, Sets.newHashSet(ids));
                }
            }            
        } else if (type == EventType.ADD) {
            List<DFRelationship> relations = DIFUtilities.findUsagesInRelationships(entity);
            for (DFRelationship rel : relations) {
                DFRelationDataProvider relProv = ((DBSchemaDataProviderImpl)this.getSchemaDataProvider()).getRelationshipDataProvider(rel.getForward());
                if (relProv instanceof DBRelationDataProviderImpl) {
                    ((DBRelationDataProviderImpl)relProv).fireAdded(this.entity, Sets.newHashSet(ids));
                }
            }                        
        }
    }

    @Deprecated
    public List<?> retrieveDistinctValuesForField(String fieldId) {
        DFField field = (DFField)entity.getFields().findItemById(fieldId);
        assert field != null : "Field " + fieldId + " not found in this entity";
        LOG.log(Level.INFO, "Retrieving distinct values for field {0}", field.getName());
        return getDao().retrieveDistinctValues(fieldId);
    }

    public List<?> retrieveDistinctValuesForField(DFField field, DFEnvironmentRO env) {
        // Rejects fields not in this entity with IllegalArgumentException. Values are sorted
        // ascending.
        Preconditions.checkArgument(getEntity().getFields().getItems().contains(field), "Field %s not found in the entity %s." , field, entity.getName());
        LOG.log(Level.INFO, "Retrieving distinct values for field {0}", field.getName());
        SortDirective sort = SortDirective.create(field, true);
        DBFieldCapability dbCap = (DBFieldCapability)DIFUtilities.findCapability(field, DBFieldCapability.class);
        // Fields with a database capability are handed to the schema provider; otherwise all
        // values are queried in sorted order and de-duplicated with a LinkedHashSet, which keeps
        // that order, so [1, 1, 2, 3, 3] becomes [1, 2, 3].
        if (dbCap != null) {
            // Let the schema data provider do it, it knows relations
            return sdProvider.queryForAllDistinctValues(field, sort, env);
        } else {
            return new ArrayList<Object>(new LinkedHashSet<Object>(queryForValues(DFTermExpression.ALL_DATA, field, sort, env)));
        }
    }

    /**
     * Returns null for entities that are not DB entities; otherwise the table manager's statistics
     * for the entity's table set.
     */
    public String generateStatistics() {
        String stats = null;
        if (entity instanceof DBEntityAbstractImpl) {
            stats = manager.getTableManager().generateTableStatistics(((DBEntityAbstractImpl)this.getEntity()).getTableSetInfo());
        }
        return stats;
    }

    /**
     * Single-row undo step holding the row id with its values before and after the update. Undo
     * writes the old values and redo writes the new ones, both through updateImplLegacy, so each
     * step is lock-checked, validated and fires its own UPDATE event.
     */
    private final class UpdateUndoableEdit extends AbstractUndoableEdit {

        private final Comparable<?> id;
        private final Map<String, Object> prevData;
        private final Map<String, Object> newData;

        private UpdateUndoableEdit(Comparable<?> id, Map<String, Object> prevData, Map<String, Object> newData, String label) {
            // The edit is tied to this provider's lockable, the same one used for the complex undo
            // group.
            super(label, DBEntityDataProviderImpl.this.getLockable());
            this.id = id;
            this.prevData = prevData;
            this.newData= newData;
        }

        private UpdateUndoableEdit(Comparable<?> id, Map<String, Object> prevData, Map<String, Object> newData) {
            // The label comes from the class's resource bundle.
            this(id, prevData, newData, NbBundle.getMessage(DBEntityDataProviderImpl.class, "LAB_UndoNameUpdate"));
        }

        @Override
        public void undoImpl(DFEnvironmentRW env) {
            DBEntityDataProviderImpl.this.updateImplLegacy(id, prevData, env);
        }

        @Override
        public void redoImpl(DFEnvironmentRW env) {
            DBEntityDataProviderImpl.this.updateImplLegacy(id, newData, env);
        }
    }
}
