/*
 * Serves data for one database schema. It lazily creates per-entity, per-data-tree and
 * per-relationship data providers and caches them by id. Id queries run through a query definition
 * builder and the schema manager's query service; ids sorted on a calculated or extension field
 * are then re-sorted in memory from values fetched per id. It also inserts rows inside a
 * transaction and writes join-table rows with plain JDBC. The DML editor role must be set before
 * any entity or relation provider exists, because each provider receives the flag when it is
 * created.
 */
package com.im.df.impl.db;

import com.chemaxon.dif.db.api.schema.DBSchemaDataProviderAbstract;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.api.schema.DBSchemaManager;
import com.chemaxon.dif.query.api.QueryDefinition;
import com.chemaxon.dif.query.api.QueryDefinitionBuilder;
import com.chemaxon.dif.query.builders.QueryDefinitionBuilders;
import com.chemaxon.ijc.commons.datarequest.api.DataTree;
import com.chemaxon.ijc.commons.datarequest.api.EntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.MultiEntityDataResponse;
import com.chemaxon.ijc.commons.datarequest.api.RelationalData;
import com.chemaxon.ijc.commons.datarequest.api.RelationalDataRequest;
import com.chemaxon.ijc.commons.datarequest.api.Vertex;
import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.ArrayTable;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.collect.Table;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.capabilities.DFFieldCalcCapability;
import com.im.df.api.capabilities.DFFieldExtensionCapability;
import com.im.df.api.capabilities.VirtualRelationshipCapability;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.dml.DFDataTreeDataProvider;
import com.im.df.api.dml.DFDeleteDescription;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFInsertDescription;
import com.im.df.api.dml.DFRelationDataProvider;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.EarlyResultsConsumer;
import com.im.df.api.friend.data.DFViewDataRequests;
import com.im.df.api.friend.data.request.DFItemToItem;
import com.im.df.api.friend.data.request.RelationalDataRequests;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.resultset.ResultSetImpl;
import com.im.df.impl.db.resultset.ResultSetRegistry;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

public class DBSchemaDataProviderImpl extends DBSchemaDataProviderAbstract {

    private static final Logger LOG = Logger.getLogger(DBSchemaDataProviderImpl.class.getName());
    private final DBSchemaImpl schema;
    /**
     * Entity providers keyed by entity id; every read and write happens while holding the map's
     * own lock.
     */
    private final Map<String, DBEntityDataProviderImpl> entityDataProviders;
    /**
     * Data tree providers keyed by data tree id, guarded by the map's own lock like the entity
     * map.
     */
    private final Map<String, DBDataTreeDataProviderImpl> dataTreeDataProviders;
    /**
     * Relation providers for the forward direction, keyed by relationship id; the reverse
     * direction has its own map because both directions share one relationship id.
     */
    private final Map<String, DFRelationDataProvider> forwardRelationsDataProviders;
    private final Map<String, DFRelationDataProvider> reverseRelationsDataProviders;
    /**
     * Result set registry obtained from ResultSetRegistry.getInstance(); hasDefaultResultSet locks
     * on it before asking whether a data tree has a result set.
     */
    private final ResultSetRegistry resultSets;
    /**
     * Whether the data providers created by this instance get the DML editor role.
     */
    private boolean dmlEditorRole;

    /**
     * All caches start empty and the role starts false, so setDmlEditorRole can be called straight
     * after construction.
     */
    public DBSchemaDataProviderImpl(DBSchemaImpl schema) {
        this.schema = schema;
        this.entityDataProviders = new HashMap<String, DBEntityDataProviderImpl>();
        this.dataTreeDataProviders =
                new HashMap<String, DBDataTreeDataProviderImpl>();
        this.forwardRelationsDataProviders =
                new HashMap<String, DFRelationDataProvider>();
        this.reverseRelationsDataProviders =
                new HashMap<String, DFRelationDataProvider>();
        this.resultSets = ResultSetRegistry.getInstance();
        this.dmlEditorRole = false;
    }

    /**
     * Throws IllegalStateException once an entity, forward or reverse relation provider exists,
     * since those providers were built with the old flag and would keep it.
     */
    public void setDmlEditorRole(boolean dmlEditorRole) {
        if (!entityDataProviders.isEmpty()
                || !forwardRelationsDataProviders.isEmpty()
                || !reverseRelationsDataProviders.isEmpty()) {
            throw new IllegalStateException();
        }
        this.dmlEditorRole = dmlEditorRole;
    }

    @Override
    public DFSchema getSchema() {
        return schema;
    }

    DBSchemaImpl getSchemaImpl() {
        return schema;
    }

    /**
     * Returns one provider per entity id, creating it on first request; the lock makes concurrent
     * first callers receive the same instance. The provider gets the current DML editor role.
     */
    @Override
    public DFEntityDataProvider getEntityDataProvider(DFEntity entity) {
        synchronized (entityDataProviders) {
            DBEntityDataProviderImpl edProvider = entityDataProviders.get(entity.getId());
            if (edProvider == null) {
                edProvider = new DBEntityDataProviderImpl(
                        entity, schema, this, dmlEditorRole);
                entityDataProviders.put(entity.getId(), edProvider);
            }
            return edProvider;
        }
    }

    /**
     * Same lazy, locked, per-id caching as entity providers, keyed by data tree id.
     */
    @Override
    public DFDataTreeDataProvider getDataTreeDataProvider(
            DFDataTree dataTree) {
        synchronized (dataTreeDataProviders) {
            DBDataTreeDataProviderImpl dtdProvider =
                    dataTreeDataProviders.get(dataTree.getId());
            if (dtdProvider == null) {
                dtdProvider =
                        new DBDataTreeDataProviderImpl(dataTree, this, dmlEditorRole);
                dataTreeDataProviders.put(dataTree.getId(), dtdProvider);
            }
            return dtdProvider;
        }
    }

    /**
     * Throws IllegalArgumentException when the data tree belongs to another schema.
     */
    @Override
    public boolean hasDefaultResultSet(DFDataTree dataTree) {
        Preconditions.checkArgument(dataTree.getSchema().equals(schema),
                "Querying foreign schemas data tree"); //NOI18N
        synchronized (resultSets) {
            return resultSets.containsDataTree(dataTree);
        }
    }

    /**
     * Queries for ids of the data tree's root entity, so the root vertex is the master vertex.
     */
    @Override
    public List<? extends Comparable<?>> queryForIds(DFDataTree dataTree,
            DFTermExpression query, SortDirective sort,
            EarlyResultsConsumer consumer, DFEnvironmentRO env) {

        return queryForIds(dataTree.getRootVertex().getEntity(), dataTree,
                query, sort, consumer, env);
    }

    /**
     * After the ids are found, the entity's provider is fetched (created if needed) and given the
     * query and ids so it can keep a row count for that query.
     */
    @Override
    public List<? extends Comparable<?>> queryForIds(DFEntity entity,
            DFDataTree dataTree,
            DFTermExpression query, SortDirective sort,
            EarlyResultsConsumer consumer, DFEnvironmentRO env) {
        List<? extends Comparable<?>> ids = queryForIdsImpl(entity, dataTree,
                query, sort, consumer, env);
        //keep rowcount for entity
        DBEntityDataProviderImpl edp =
                (DBEntityDataProviderImpl) getEntityDataProvider(entity);
        edp.updateRowCount(query, ids);

        return ids;
    }

    /**
     * Re-sorts already found ids by the value of a single calculated field. Exactly one sort field
     * is allowed and it must be calculated, otherwise IllegalArgumentException. When the master
     * vertex is known, the field's owning entity must be reachable from it without a 1:N or M:N
     * edge, so each master row has at most one value to sort by.
     */
    private List<? extends Comparable<?>> getIdsCalculatedFieldSort(
            DFEntity masterEntity,
            DFDataTree.Vertex masterVertex,
            SortDirective newSort,
            List<? extends Comparable<?>> ids,
            DFEnvironmentRO env) {
        List<DFField> fields = newSort.getFields();
        Preconditions.checkArgument(fields.size() == 1,
                "Only one calculated field is supported for sort."); //NOI18N
        final DFField calcField = fields.get(0);
        Preconditions.checkArgument(DFFields.isCalculated(calcField),
                "Is not calculated field: {}", calcField); //NOI18N
        //if entity is not in tree, letting everything to db
        if (masterVertex != null) {
            DFDataTree.Vertex calcFieldVertex =
                    DIFUtilities.findEntityInDataTree(
                    masterVertex, calcField.getEntity());
            Preconditions.checkArgument(!hasPathToMasterXToManyEdge(
                    masterVertex, calcFieldVertex),
                    "Owning entity must be reachable by 1:1 or M:1 relations from master vertex"); //NOI18N
        }
        // Loads the calculated field's value for each id, keyed by id.
        Map<Comparable<?>, Map<String, Object>> data =
                queryForData(masterEntity, masterVertex, fields, ids, env);
        // Pulls the sort field's value out of each row map; a value that is not Comparable fails
        // here with ClassCastException.
        Maps.EntryTransformer<Comparable<?>, Map<String, Object>, Comparable<?>> transformer =
                new Maps.EntryTransformer<Comparable<?>, Map<String, Object>, Comparable<?>>() {
            @Override
            public Comparable<?> transformEntry(Comparable<?> key,
                    Map<String, Object> value) {
                Object calcValue = value.get(calcField.getId());
                return (Comparable<?>) calcValue;
            }
        };
        Map<Comparable<?>, Comparable<?>> transformed = Maps.transformEntries(
                data, transformer);
        // Orders ids by their field value with nulls last, then by the id itself so that ids with
        // equal values stay distinct keys in the TreeMap. Example: ids 1, 2, 3 with values B, A, A
        // sort ascending to 2, 3, 1.
        Ordering<Comparable<?>> ordering =
                Ordering.natural().nullsLast().onResultOf(
                Functions.forMap(transformed, null)).compound(Ordering.natural());
        // Only the first sort entry's direction counts. Reversing flips the whole ordering, so
        // nulls come first and ties run in descending id order: the example above gives 1, 3, 2.
        if (!newSort.getSorts().get(0).isAscending()) {
            ordering = ordering.reverse();
        }
        // The TreeMap's keys yield the sorted ids; only ids that came back in the fetched data
        // appear in the result.
        TreeMap<Comparable<?>, Comparable<?>> treeMap =
                Maps.newTreeMap(ordering);
        treeMap.putAll(transformed);

        return ImmutableList.copyOf(treeMap.keySet());
    }

    /**
     * Same in-memory re-sort as the calculated-field case, for one extension field. Only the field
     * count is checked here; the caller selects this path through isExtensionSort.
     */
    private List<? extends Comparable<?>> getIdsExtensionFieldSort(
            DFEntity masterEntity,
            DFDataTree.Vertex masterVertex,
            SortDirective newSort,
            List<? extends Comparable<?>> ids,
            DFEnvironmentRO env) {
        List<DFField> fields = newSort.getFields();
        Preconditions.checkArgument(fields.size() == 1,
                "Only one extension field is supported for sort."); //NOI18N
        final DFField extField = fields.get(0);
        //if entity is not in tree, letting everything to db
        if (masterVertex != null) {
            DFDataTree.Vertex calcFieldVertex =
                    DIFUtilities.findEntityInDataTree(
                    masterVertex, extField.getEntity());
            // Rejects the sort when a 1:N or M:N edge lies between master and owning entity, since
            // a master row could then have several values.
            Preconditions.checkArgument(!hasPathToMasterXToManyEdge(
                    masterVertex, calcFieldVertex),
                    "Owning entity must be reachable by 1:1 or M:1 relations from master vertex"); //NOI18N
        }
        Map<Comparable<?>, Map<String, Object>> data =
                queryForData(masterEntity, masterVertex, fields, ids, env);
        Maps.EntryTransformer<Comparable<?>, Map<String, Object>, Comparable<?>> transformer =
                new Maps.EntryTransformer<Comparable<?>, Map<String, Object>, Comparable<?>>() {

            @Override
            public Comparable<?> transformEntry(Comparable<?> key,
                    Map<String, Object> value) {
                Object extValue = value.get(extField.getId());

                return (Comparable<?>) extValue;
            }
        };
        Map<Comparable<?>, Comparable<?>> transformed = Maps.transformEntries(
                data, transformer);
        Ordering<Comparable<?>> ordering =
                Ordering.natural().nullsLast().onResultOf(
                Functions.forMap(transformed, null)).compound(Ordering.natural());
        if (!newSort.getSorts().get(0).isAscending()) {
            ordering = ordering.reverse();
        }
        TreeMap<Comparable<?>, Comparable<?>> treeMap =
                Maps.newTreeMap(ordering);
        treeMap.putAll(transformed);

        return ImmutableList.copyOf(treeMap.keySet());
    }

    /**
     * Walks incoming edges upward from the descendant vertex until it reaches the master vertex.
     * Returns true as soon as an edge of type ONE_TO_MANY or MANY_TO_MANY is met, false when the
     * master is reached first. Example: master A to B over M:1, B to C over 1:N; starting at C the
     * first edge is 1:N, so the result is true.
     */
    private static boolean hasPathToMasterXToManyEdge(
            DFDataTree.Vertex masterVertex,
            DFDataTree.Vertex descendantVertex) {
        if (masterVertex.equals(descendantVertex)) {
            return false;
        }
        DFDataTree.Edge incomingEdge = descendantVertex.getIncomingEdge();
        DFRelationship.Type relType = incomingEdge.getRelationshipDir().getType();
        if (relType == DFRelationship.Type.ONE_TO_MANY
                || relType == DFRelationship.Type.MANY_TO_MANY) {
            return true;
        } else {
            return hasPathToMasterXToManyEdge(masterVertex,
                    incomingEdge.getOrigin());
        }
    }

    /**
     * When every field belongs to the entity, values come from its entity data provider keyed by
     * id. Otherwise the relational query from the master vertex is used and its table is viewed
     * row by row; that path needs a non-null master vertex.
     */
    private Map<Comparable<?>, Map<String, Object>> queryForData(
            DFEntity entity,
            DFDataTree.Vertex masterV,
            List<DFField> fields,
            List<? extends Comparable<?>> ids,
            DFEnvironmentRO env) {
        DFEntityDataProvider edp =
                DFEntityDataProviders.find(entity);
        return Iterables.all(fields, DFFields.Predicates.belongTo(entity)) ? edp.getData(
                ids, Sets.newHashSet(fields), env) : queryForData(masterV, fields, ids).rowMap();
    }

    /**
     * Only the first sort field is inspected; EMPTY is compared by identity.
     */
    private static boolean isCalculatedSort(SortDirective sort) {
        return sort != null && sort != SortDirective.EMPTY
                && DFFields.isCalculated(sort.getFields().get(0));
    }

    private static boolean isExtensionSort(SortDirective sort) {
        return sort != null && sort != SortDirective.EMPTY
                && DFFields.isExtension(
                sort.getFields().get(0));
    }

    /**
     * Returns true unless the schema's XAttribute TurnOffInitialLoading reads as true
     * (Boolean.valueOf, case-insensitive). A schema without the capability, or with the attribute
     * missing, gives true.
     */
    private boolean isShowAllGlobal() {
        XAttributeCapability xattrCap = DIFUtilities.findCapability(schema,
                XAttributeCapability.class);
        if (xattrCap == null) {
            return true;
        }
        String strVal = xattrCap.getXAttribute(
                "TurnOffInitialLoading"); //NOI18N
        return !Boolean.valueOf(strVal).booleanValue();
    }

    /**
     * Returns the registry's active result set for the data tree. All rows are loaded only when
     * the caller asks for showAll and the schema has not turned off initial loading. A data tree
     * from another schema throws IllegalArgumentException.
     */
    @Override
    public DFResultSet getDefaultResultSet(DFDataTree dataTree, boolean showAll,
            DFEnvironmentRO env) {
        Preconditions.checkArgument(dataTree.getSchema().equals(schema),
                "Querying foreign schemas data tree"); //NOI18N
        ResultSetImpl result = resultSets.getActiveResultSet(dataTree, env);
        if (showAll && isShowAllGlobal()) {
            result.ensureLoaded(env);
        }
        return result;
    }

    /**
     * Looks up the active result set without creating one; callers treat null as a data tree that
     * was never loaded.
     */
    private ResultSetImpl getDefaultResultSetIfExists(DFDataTree dataTree) {
        Preconditions.checkArgument(dataTree.getSchema().equals(schema),
                "Querying foreign schemas data tree"); //NOI18N
        return resultSets.getActiveResultSetIfExists(dataTree);
    }

    /**
     * Picks the cache for the direction, then creates on first request a
     * VirtualRelationDataProvider for relationships with the virtual capability, or a
     * database-backed provider otherwise. The lock is on the chosen map only.
     */
    @Override
    public DFRelationDataProvider getRelationshipDataProvider(
            DFRelationship.Direction relationshipDir) {
        final Map<String, DFRelationDataProvider> map =
                relationshipDir.isForward() ? forwardRelationsDataProviders
                : reverseRelationsDataProviders;
        final DFRelationship rel = relationshipDir.getOwner();
        final String relId = rel.getId();
        synchronized (map) {
            DFRelationDataProvider relProvider = map.get(relId);
            if (relProvider == null) {
                if (rel instanceof VirtualRelationshipCapability) {
                    relProvider = new VirtualRelationDataProvider(
                            relationshipDir, this, dmlEditorRole);
                } else {
                    relProvider = new DBRelationDataProviderImpl(
                            relationshipDir, this, dmlEditorRole);
                }
                map.put(relId, relProvider);
            }
            return relProvider;
        }
    }

    /**
     * The handler runs as the callback of a TransactionTemplate built on the platform's
     * transaction manager. Data and relation events are fired only after execute returns, so an
     * exception thrown from the transaction skips them. The result is the first row's update info,
     * or null when there is no first row.
     */
    @Override
    public DFUpdateInfo insert(final DFInsertDescription data,
            final DFEnvironmentRO env) {
        InsertionHandler handler = new InsertionHandler();
        handler.setInsertDescription(data);
        handler.setBaseEnv(env);
        handler.setSchemaDataProvider(this);
        handler.setMessage(NbBundle.getMessage(DBSchemaDataProviderImpl.class,
                "MSG_InsertData"));

        TransactionTemplate tt = new TransactionTemplate(getTransactionManager());
        tt.execute(
                handler);
        handler.fireDataEvents();
        handler.fireRelationEvents();

        DFInsertDescription.InsertRow firstRow = data.getFirstRow();
        return firstRow == null ? null : firstRow.getUpdateInfo();
    }

    /**
     * Writes one join row per destination value, each as its own INSERT; an empty collection
     * writes nothing.
     */
    void insertJoins(DFRelationship.Direction dir,
            Object srcVal,
            Collection<?> destVals, DFEnvironmentRW env) {
        for (Object destVal : destVals) {
            insertJoin(dir, srcVal, destVal, env);
        }
    }

    void insertJoin(DFRelationship.Direction dir,
            Object srcVal,
            Object destVal, DFEnvironmentRW env) {
        Join join = Join.build(dir, srcVal, destVal);
        insertJoinRow(join);
    }

    /**
     * Builds and runs an INSERT into the join table: the first side's columns, then the second
     * side's, with one placeholder per value. The assertions require each side's column, value and
     * JDBC type arrays to have equal lengths. Example: one column per side gives INSERT INTO J
     * (C1,C2) VALUES (?,?) with two arguments.
     */
    private void insertJoinRow(Join join) {
        assert join.getJoinTableCols1().length == join.getFkCols1().length;
        assert join.getJoinTableCols1().length == join.getValues1().length;
        assert join.getJoinTableCols1().length
                == join.getFkJdbcTypes1().length;
        assert join.getJoinTableCols2().length == join.getFkCols2().length;
        assert join.getJoinTableCols2().length == join.getValues2().length;
        assert join.getJoinTableCols2().length
                == join.getFkJdbcTypes2().length;

        StringBuilder buf = new StringBuilder();
        buf.append("INSERT INTO "); //NOI18N
        buf.append(join.getJoinTable());
        buf.append(" ("); //NOI18N
        for (int i = 0; i < join.getJoinTableCols1().length; i++) {
            if (i > 0) {
                buf.append(","); //NOI18N
            }
            buf.append(join.getJoinTableCols1()[i]);
        }
        // Second-side columns are always preceded by a comma, so the first side must have at least
        // one column for the SQL to be valid.
        for (int i = 0; i < join.getJoinTableCols2().length; i++) {
            buf.append(","); //NOI18N
            buf.append(join.getJoinTableCols2()[i]);
        }
        buf.append(") VALUES ("); //NOI18N
        Object[] args = new Object[join.getValues1().length
                + join.getValues2().length];
        int[] types = new int[args.length];

        // p indexes the combined argument and type arrays: first-side values fill the front,
        // second-side values follow.
        int p = 0;
        for (int i = 0; i < join.getFkCols1().length; i++) {
            args[p] = join.getValues1()[i];
            types[p] = join.getFkJdbcTypes1()[i];
            if (p > 0) {
                buf.append(",?"); //NOI18N
            } else {
                buf.append("?"); //NOI18N
            }
            p++;
        }
        for (int i = 0; i < join.getFkCols2().length; i++) {
            args[p] = join.getValues2()[i];
            types[p] = join.getFkJdbcTypes2()[i];
            buf.append(",?"); //NOI18N
            p++;
        }
        buf.append(")");
        String sql = buf.toString();
        // Runs through the platform's JdbcTemplate with explicit JDBC types, so each argument,
        // null included, is bound with its column's SQL type.
        getSchemaImpl().
                getDBSchemaManager().getDatabasePlatform().
                getJdbcTemplate().update(sql, args, types);
    }

    /**
     * Fetches values of one field over a data tree and query, converting each to the expected
     * type. Calculated fields throw UnsupportedOperationException. A non-id field is allowed only
     * with an all-data query, and an early results consumer only with an id field; either breach
     * throws IllegalArgumentException.
     */
    private <T> List<? extends T> queryForDistinctValues(DFField selectField,
            DFDataTree dataTree,
            DFTermExpression query,
            SortDirective sort,
            EarlyResultsConsumer consumer,
            Class<T> expectedResultType,
            DFEnvironmentRO env) {
        LOG.finest("Querying for values");
        DFFieldCalcCapability calcFieldCap =
                DIFUtilities.findCapability(
                selectField, DFFieldCalcCapability.class);
        if (calcFieldCap != null) {
            throw new UnsupportedOperationException(
                    "Query retrieving values of calculated fields is not yet supported. Use DFEntityDataProvider to retrieve the values. The field is: "
                    + selectField); //NOI18N
        }

        boolean isQueryForIds = DFFields.isID(selectField);
        Preconditions.checkArgument(isQueryForIds || query.isAllData(),
                "Query for non-id fields not fully implement yet."); //NOI18N
        Preconditions.checkArgument(
                consumer == null || isQueryForIds,
                "Early results supported only for id fields."); //NOI18N

        //This must be before query preparation
        List<DFField> allFields = selectField.getEntity().getFields().getItems();
        // Clears the query state of each extension capability on the selected field's entity
        // before the builder runs.
        for (DFField field : allFields) {
            DFFieldExtensionCapability extCap =
                    DIFUtilities.findCapability(field,
                    DFFieldExtensionCapability.class);
            if (extCap != null) {
                extCap.clearQuery();
            }
        }


        //ToDo needs also parsing of the query to extract the fields
        QueryDefinitionBuilder builder =
                QueryDefinitionBuilders.create(getSchemaImpl().getDBInfo());
        builder.setDataTree(dataTree);
        builder.setSort(sort);
        builder.setResultField(selectField);
        builder.setExpression(query);
        builder.setEnvironment(env);
        QueryDefinition def = builder.build();
        // The fetch size is the one the builder prefers after it has built the definition.
        int fetchSize = builder.getPreferredFetchSize();

        XAttributeCapability schemaXAttrCap =
                DIFUtilities.findCapability(schema,
                XAttributeCapability.class);
        // A schema without an XAttributeCapability or a missing timeout means 0, and a
        // value that is not a number throws NumberFormatException.
        String timeout = schemaXAttrCap == null ? null : schemaXAttrCap.getXAttribute(
                "XATTR_SCHEMA_QUERY_TIMEOUT"); //NOI18N
        int queryTimeout = timeout == null ? 0 : Integer.parseInt(timeout);
        DFFeedback feedback = env.getFeedback();
        DBSchemaManager dbSchemaManager = getSchemaImpl().getDBSchemaManager();
        List<?> res = dbSchemaManager.getQueryService().find(def, fetchSize,
                queryTimeout, consumer, feedback);
        // Every raw value goes through the field's convertor and is then cast to the expected
        // type.
        DFDataConvertor convertor = selectField.getConvertor();
        @SuppressWarnings("unchecked")
        //for case when select field is not unique, there can be duplicated items that need be in result only once
        //e.g. for m:n relation
        ImmutableCollection.Builder<T> o =
                builder.isIdsPossiblyDuplicated()
                ? ImmutableSet.builder()
                : ImmutableList.builder();

        // A value that fails conversion or casting is skipped and counted rather than failing the
        // query. Only the last exception is kept, and one warning carrying the count is sent to
        // the feedback: three failed values give one warning with the count 3.
        int errorCount = 0;
        Exception ex = null;
        for (Object val : res) {
            try {
                o.add(expectedResultType.cast(convertor.convert(val, null)));
            } catch (IllegalArgumentException arg) {
                errorCount++;
                ex = arg;
            } catch (ClassCastException ccexc) {
                errorCount++;
                ex = ccexc;
            }
        }
        if (errorCount > 0) {
            String msg = NbBundle.getMessage(DBSchemaDataProviderImpl.class, "ERR_CannotConvertPKs", errorCount); //NOI18N
            feedback.addMessage(DFFeedback.Type.WARNING, msg, ex);
        }

        // Both builders keep insertion order, so the list follows the query's sort; with the set
        // builder, later duplicates are dropped.
        List<T> builded = o.build().asList();
        return builded;
    }

    /**
     * Runs without a data tree, over all data, with no early results consumer, returning values as
     * plain Objects.
     */
    @Override
    public List<?> queryForAllDistinctValues(DFField field,
            SortDirective sort,
            DFEnvironmentRO env) {
        return queryForDistinctValues(field, null, DFTermExpression.ALL_DATA,
                sort, null, Object.class, env);
    }

    /**
     * Queries the entity's id field, sorted by the database. When the sort is on a calculated or
     * extension field, the ids are re-sorted in memory. The master vertex is the entity's vertex
     * found from the tree root; with no data tree it is null and the reachability check is
     * skipped.
     */
    List<? extends Comparable<?>> queryForIdsImpl(DFEntity entity,
            DFDataTree dataTree,
            DFTermExpression query,
            SortDirective sort,
            EarlyResultsConsumer consumer,
            DFEnvironmentRO env) {

        List<? extends Comparable> found =
                queryForDistinctValues(
                entity.getIdField(), dataTree, query, sort,
                consumer, Comparable.class, env);

        @SuppressWarnings("unchecked")
        List<? extends Comparable<?>> castedFound = (List) found;

        if (isCalculatedSort(sort)) {
            //applyIndirection
            return getIdsCalculatedFieldSort(entity, dataTree != null
                    ? DIFUtilities.findEntityInDataTree(dataTree.getRootVertex(),
                    entity) : null,
                    sort, castedFound, env);
        } else if (isExtensionSort(sort)) {
            //applyExtensionIndirection
            return getIdsExtensionFieldSort(entity, dataTree != null
                    ? DIFUtilities.findEntityInDataTree(dataTree.getRootVertex(),
                    entity) : null,
                    sort, castedFound, env);
        } else {
            return castedFound;
        }
    }

    /**
     * Every edge that uses the relationship, in any data tree, has its result set's id caches
     * cleared and refreshed; trees that have no result set yet are passed over.
     */
    void clearCachesInResultSets(DFRelationship.Direction dir, DFEnvironmentRW env) {
        List<DFDataTree.Edge> edges = DIFUtilities.findUsages(dir.getOwner());
        //clear cache for all edges wit the relation because
        //there can be more instances of the edge
        //in the same data tree
        for (DFDataTree.Edge e : edges) {
            ResultSetImpl rs = getDefaultResultSetIfExists(e.getOrigin().getDataTree());
            //rs var. is null when the data tree wasn't loaded yet.
            if (rs != null) {
                rs.clearIdCachesAndRefresh(e, env);
            }
        }
    }

    /**
     * Always throws UnsupportedOperationException.
     */
    @Override
    public void deleteData(DFDeleteDescription desc, DFEnvironmentRO env) {
        throw new UnsupportedOperationException("Not supported yet."); //NOI18N
    }

    /**
     * Comes from the schema manager's database platform; insert wraps its work in transactions
     * from this manager.
     */
    protected PlatformTransactionManager getTransactionManager() {
        return getSchemaImpl().getDBSchemaManager()
                .getDatabasePlatform().getTransactionManager();
    }

    /**
     * Builds a relational request over a data tree derived from the master vertex's tree, for the
     * given fields plus the master id field, limited to the given master ids. It processes the
     * request against the schema of the first field and merges the responses over the vertices of
     * the master entity and of each field's entity. Empty fields throw IllegalStateException; a
     * null master vertex throws IllegalArgumentException.
     */
    @Override
    public RelationalData queryForData(
            DFDataTree.Vertex masterVertex, List<? extends Comparable<?>> masterRowIds,
            List<? extends DFField> fields,
            DFEnvironmentRO env) {
        Preconditions.checkState(!fields.isEmpty(), "Cannot pass empty fields"); //NOI18N
        Preconditions.checkArgument(masterVertex != null,
                "Cannot pass null masterVertex."); //NOI18N

        final DataTree dataTree =
                DFItemToItem.createDataTree(masterVertex.getDataTree());

        final RelationalDataRequest dataRequest =
                new RelationalDataRequest(dataTree);

        // The master entity's id field is always requested so that each merged row can be keyed by
        // master id.
        final List<DFField> flds = ImmutableList.<DFField>builder().addAll(fields).
                add(masterVertex.getEntity().getIdField()
                ).build();

        //NOTE: maybe this could be without data tree?
        DFViewDataRequests.prepareRequest(dataRequest, masterVertex, flds, masterRowIds);

        //NOTE: can we pass null env? Before to do this, we need to ensure that relational data request
        // is not cacheable.
        final Iterator<EntityDataResponse> responses =
                RelationalDataRequests.process(DFSchemas.find(fields.get(0)),
                dataRequest, null).getResponses();

        // A set, so several fields of one entity add its vertex only once.
        final Set<Vertex> vertices = Sets.newHashSet();

        vertices.add(dataTree.getRootVertex().findVertex(masterVertex.getEntity().getId()));
        for (DFField field : fields) {
            vertices.add(dataTree.getRootVertex().findVertex(
                    field.getEntity().getId()));
        }
        MultiEntityDataResponse meResponse =
                new MultiEntityDataResponse(dataTree, vertices);
        // All responses are collected before merging; merge works on the complete set.
        while (responses.hasNext()) {
            meResponse.add(responses.next());
        }
        return meResponse.merge();
    }

    /**
     * Runs the relational query with DFEnvironmentRO.DEV_NULL and copies every row and field cell
     * into an ArrayTable whose rows and columns are the result's row ids and field ids.
     */
    @Deprecated
    @Override
    public Table<Comparable<?>, String, Object> queryForData(
            DFDataTree.Vertex masterVertex, List<? extends DFField> fields, List<? extends Comparable<?>> masterRowIds) {
        RelationalData data = queryForData(masterVertex, masterRowIds, fields,
                DFEnvironmentRO.DEV_NULL);

        ArrayTable<Comparable<?>, String, Object> deprecatedData = ArrayTable.create(data.rowIds(),
                data.fieldIds());

        for (Comparable<?> rowId : data.rowIds()) {
            for (String fieldId : data.fieldIds()) {
                deprecatedData.put(rowId, fieldId, data.value(rowId, fieldId));
            }
        }

        return deprecatedData;
    }

    /**
     * Creates a fresh, uncached provider for each schema passed in.
     */
    public static class FactoryImpl implements Factory {

        @Override
        public DBSchemaDataProviderAbstract create(DBSchemaImpl schema) {
            return new DBSchemaDataProviderImpl(schema);
        }
    }
}
