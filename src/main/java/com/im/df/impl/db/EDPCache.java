package com.im.df.impl.db;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.googlecode.concurrentlinkedhashmap.ConcurrentLinkedHashMap;
import com.im.commons.Pair;
import com.im.commons.base.IJCCollections;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.capabilities.DFFieldCalcCapability;
import com.im.df.api.capabilities.DFFieldExtensionCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.calculated.DFWrappedValues;
import com.im.df.api.support.DFDao;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.DFConfiguration;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.openide.util.WeakListeners;

/**
 * Limited version of EntityDataProviderInstance, works with cache to retrieve single rows from the data provider. If
 * row is not found in hash map, all data from data provider are loaded for it and resulting row is written into hash
 * map.
 */
@SuppressWarnings("unchecked")
final class EDPCache {

    private static final Logger     LOG                       = Logger.getLogger(EDPCache.class.getName());

    /**
     * Marks {@code null} field values to be cached as {@link ConcurrentHashMap} otherwise don't handle {@code null}
     * values
     */
    private static final Object     NULL                      = new Object();

    /**
     * Statistics are written to log each {@value #WRITE_STATISTICS} queries.
     */
    private static final int        WRITE_STATISTICS          = 500;

    /**
     * Server deployment - the entity cache won't be used.
     */
    private static final boolean    SERVER                    = DFConfiguration.isConnectBackendMode();

    /**
     * If number of rows requested from cache exceeds this value, cache is not used.
     */
    @VisibleForTesting
    static final int                BULK_DATA_LIMIT           = 100;

    /**
     * Initial capacity of the cache; zero for server deployment, where the cache is not used.
     */
    private static final int        INITIAL_CACHE_SIZE        = SERVER ? 0 : 128;

    /**
     * Maximum capacity of the cache, which evicts least recently used rows.
     */
    @VisibleForTesting
    static final int                DEFAULT_CACHE_SIZE        = SERVER ? 0 : 1024;

    @VisibleForTesting
    static final String             MISSING_ROW_IDS           = "calculate missing IDs";

    @VisibleForTesting
    static final String             PROCESS_ROW               = "process row";

    @VisibleForTesting
    static final String             PROCESS_ROW_WITH_FIELDS   = "process row with fields";

    private final AtomicLong        counter                   = new AtomicLong();
    private final AtomicLong        hits                      = new AtomicLong();
    private final AtomicLong        misses                    = new AtomicLong();

    private final DFEntity          entity;
    private final DFDao             dao;
    private DFTermExpression        query;
    /** Contains calculated fields. */
    private volatile Set<DFField>   calculatedFields;

    /** Contains extended fields. */
    private volatile Set<DFField>   extensionFields;

    /** Contains fields implementing {@link DFFieldExtensionCapability} that have a custom cache. */
    private volatile Set<String>    extFieldIdsCustomCache;

    /** Contains fields implementing {@link DFFieldExtensionCapability} that depend on the query. */
    private volatile Set<String>    extFieldIdsQueryDependent;

    /**
     * Rows are evicted least recently used first once 1024 rows are held; on the server the
     * capacity is zero and nothing is stored.
     */
    private final ConcurrentLinkedHashMap<Comparable<?>, ConcurrentHashMap<String, Object>> valueCache = new ConcurrentLinkedHashMap.Builder<Comparable<?>, ConcurrentHashMap<String, Object>>()
            .initialCapacity(INITIAL_CACHE_SIZE).maximumWeightedCapacity(DEFAULT_CACHE_SIZE).build();

    private final PropertyChangeListener entityListener;
    private final MultiObjectLock          lockedRows;

    /**
     * Creates cache for given entity and data provider.
     *
     * @param entity
     *                   entity to provide data for. Used for fields, which are needed and not provided by dao.
     * @param dao
     *                   data access.
     */
    EDPCache(DFEntity entity, DFDao dao) {
        this.entityListener = new EntityPCL();
        this.lockedRows = new MultiObjectLock(this);
        this.entity = entity;
        this.dao = dao;
        // The weak listener lets the entity drop this cache; entityListener is kept in a field so
        // it is not collected while the cache lives.
        entity.addPropertyChangeListener(WeakListeners.propertyChange(entityListener, entity));
        updateCalculatedAndExtensionFields();
    }

    private void updateCalculatedAndExtensionFields() {
        List<DFField> fields = entity.getFields().getItems();
        calculatedFields = Sets.newHashSet(Iterables.filter(fields,
                f -> DIFUtilities.findCapability(f, DFFieldCalcCapability.class) != null));
        extensionFields = Sets.newHashSet(Iterables.filter(fields, f -> f instanceof DFFieldExtensionCapability));
        extFieldIdsCustomCache = Sets.newHashSet();
        extFieldIdsQueryDependent = Sets.newHashSet();
        for (DFField extField : extensionFields) {
            if (((DFFieldExtensionCapability) extField).hasValueCache()) {
                extFieldIdsCustomCache.add(extField.getId());
            }
            if (((DFFieldExtensionCapability) extField).isQueryDependent()) {
                extFieldIdsQueryDependent.add(extField.getId());
            }
        }
    }

    /**
     * Sets query that is currently applied to the source entity. Each cache is created for one entity so pairs entity +
     * query will be a principal.
     * <p>
     * Marks the {@link DFFieldExtensionCapability} to recalculate all the values. This information is propagated to
     * {@link DFFieldExtensionCapability#retrieveValues(List, Map, DFTermExpression)}.
     *
     * @param query
     *                  main query to be applied when given entity data are fetched.
     */
    public void setQuery(DFTermExpression query) {
        // A null query is accepted and clears the applied query.
        if (!extFieldIdsQueryDependent.isEmpty() && !Objects.equal(query, this.query)) {
            // renew query dependent extension fields
            for (ConcurrentHashMap<String, Object> row : valueCache.values()) {
                for (String extFieldId : extFieldIdsQueryDependent) {
                    row.remove(extFieldId);
                }
            }
        }
        this.query = query;
    }

    public Map<Comparable<?>, Map<String, Object>> fetchValues(List<? extends Comparable<?>> ids, DFEnvironmentRO env) {
        return fetchValuesInternal(ids, env, true, null);
    }

    public Map<Comparable<?>, Map<String, Object>> fetchValues(List<? extends Comparable<?>> ids, Set<? extends DFField> fields, DFEnvironmentRO env) {
        // Null or empty fields would mean all fields here, which the two-argument overload covers.
        Preconditions.checkState(fields != null && !fields.isEmpty(), "Please do not call with null or empty fields. For all fieds, use fetchValues(ids, env).");
        return fetchValuesInternal(ids, env, true, fields);
    }

    public Map<Comparable<?>, Map<String, Object>> fetchValues(List<? extends Comparable<?>> ids, Set<? extends DFField> fields, boolean useCache, DFEnvironmentRO env) {
        Preconditions.checkState(fields != null && !fields.isEmpty(), "Please do not call with null or empty fields. For all fieds, use fetchValues(ids, env).");
        return useCache ? fetchValuesInternalWithCache(ids, env, true, fields) : fetchValuesInternalWithoutCache(ids, env, true, fields);
    }

    public Map<Comparable<?>, Map<String, Object>> fetchWrappedValues(List<? extends Comparable<?>> ids, DFEnvironmentRO env) {
        return fetchValuesInternal(ids, env, false, null);
    }

    /**
     * Retrieves values from the cache that matches the given query. The values are filtered via AND among query items.
     *
     * @param query
     *                  a map of key-values which will be the attributes of the filter's items. For ease of use, the
     *                  same (trivial) operation is used for all the items - that is the equality.
     * @param unwrap
     *                  whether to unwrapp the values or not
     * @return A map of row id with another map with values.
     */
    private Map<Comparable<?>, Map<String, Object>> findCachedValue(Map<String, Object> query, boolean unwrap) {
        // TODO this is just simple implementation, for example no index is used
        Map<Comparable<?>, Map<String, Object>> resultMap = new HashMap<>();
        // Linear scan of every cached row; a row matches only if every query entry equals its
        // stored value. Stored nulls are NULL markers, so a null in the query never matches them.
        l1: for (Map.Entry<Comparable<?>, ConcurrentHashMap<String, Object>> entry : valueCache.entrySet()) {
            Map<String, Object> row = entry.getValue();
            for (Map.Entry<String, Object> q : query.entrySet()) {
                if (!Objects.equal(q.getValue(), row.get(q.getKey()))) {
                    continue l1;
                }
            }
            // Returns all entity fields of a matching row, not only those named in the query.
            addUnwrappedRow(unwrap, row, entry.getKey(), entity.getFields().getItems(), resultMap);
        }
        return resultMap;
    }

    /**
     * {@code allItems} - {@code subset} collection complement.
     */
    private <T> Set<T> complement(Collection<? extends T> allItems, Collection<? extends T> subset) {
        Set<T> result = Sets.newHashSet(allItems);
        result.removeAll(subset);
        return result;
    }

    private Map<Comparable<?>, Map<String, Object>> fetchValuesInternal(List<? extends Comparable<?>> ids, DFEnvironmentRO env, boolean unwrap,
            Set<? extends DFField> fields) {
        // WARN Use of EDPCache for a large number of rows is suboptimal - that would need not only more memory but
        // drop performance since each returned row map would have to be copied. That means, a lot of GC activity.
        // TODO Separate caching and data fetching completely!
        boolean noCache = SERVER || ids.size() >= BULK_DATA_LIMIT;
        return noCache ? fetchValuesInternalWithoutCache(ids, env, unwrap, fields) : fetchValuesInternalWithCache(ids, env, unwrap, fields);
    }

    private Map<Comparable<?>, Map<String, Object>> fetchValuesInternalWithCache(List<? extends Comparable<?>> ids, DFEnvironmentRO env, boolean unwrap,
            Set<? extends DFField> fields) {
        Preconditions.checkNotNull(ids, "ids");
        ImmutableList<Comparable<?>> idsCopy = ImmutableList.copyOf(ids);
        Map<Comparable<?>, Map<String, Object>> data = Maps.newHashMap();
        /* Lock rows and calculate missing rows */
        List<Comparable<?>> rowIdsToFind = Lists.newArrayList();
        // First pass runs without locks and also copies every cached row into data; the second
        // pass below repeats the check under the lock, because another thread may have filled the
        // rows meanwhile.
        calculateMissingRows(ids, fields, rowIdsToFind, data, unwrap);
        // Only rows needing a fetch are locked, so concurrent callers asking for the same missing
        // rows wait here rather than loading them twice. Rows already served whole from the cache
        // are never locked.
        lockedRows.lockAll(rowIdsToFind);
        Set<Comparable<?>> idsToUnlock = Sets.newHashSet(rowIdsToFind);
        List<Comparable<?>> missingRowIds = Lists.newArrayList();
        Set<DFField> missingFields = Sets.newHashSet();
        try {
            /* Find some set of missing data */
            calculateMissingRowsAndFields(rowIdsToFind, fields, missingRowIds, missingFields, data, unwrap);

            LOG.log(Level.FINEST, MISSING_ROW_IDS, missingRowIds);
            /* Store found rows, if any */
            Set<Comparable<?>> foundIds = complement(rowIdsToFind, missingRowIds);
            // Rows that became complete while waiting for the lock are released at once; only rows
            // still missing stay locked until their fetched values are in the cache.
            idsToUnlock.removeAll(foundIds);
            lockedRows.unlockAll(foundIds);
            // Counts per requested id, so a row already cached but lacking one required field
            // counts as a miss. Example: 10 ids with 3 missing adds 7 hits and 3 misses.
            hits.addAndGet(idsCopy.size() - missingRowIds.size());
            misses.addAndGet(missingRowIds.size());
            /* Fetch the missing data */
            if (!missingRowIds.isEmpty()) {
                Map<Comparable<?>, Map<String, Object>> fetchedData = fetchData(data, missingFields, missingRowIds, unwrap);
                unwrapAndHandleCaching(fetchedData, unwrap);
                /* Merge the data */
                mergeData(data, fetchedData);
                // Unlock comes after unwrapAndHandleCaching has stored the rows, so a thread
                // blocked on these ids finds them cached when it rechecks.
                lockedRows.unlockAll(idsToUnlock);
                idsToUnlock.clear();
            }
            /* Verify the returned data */
            Preconditions.checkState(data.keySet().size() <= idsCopy.size(),
                    "Number of data rows does not match ids for which it should be provided.");
            // Rows with ids that were never asked for would point to a mix-up between requested
            // and fetched rows.
            Preconditions.checkState(idsCopy.containsAll(data.keySet()), "Data rows do not match ids for which it should be provided.");
            return data;
        } finally {
            // Covers every exit, including exceptions from fetchData; idsToUnlock is emptied on
            // the normal path, so no row is unlocked twice.
            lockedRows.unlockAll(idsToUnlock);
            writeStatisticks();
        }
    }

    // Merges the rows of from into to, adding values to rows already present.
    private void mergeData(Map<Comparable<?>, Map<String, Object>> to, Map<Comparable<?>,
            Map<String, Object>> from) {
        for (Map.Entry<Comparable<?>, Map<String, Object>> e : from.entrySet()) {
            Comparable<?> key = e.getKey();
            Map<String, Object> value = e.getValue();
            if (to.containsKey(key)) {
                to.get(key).putAll(value);
            } else {
                to.put(key, value);
            }
        }
    }

    private Map<Comparable<?>, Map<String, Object>> fetchValuesInternalWithoutCache(List<? extends Comparable<?>> ids,
            DFEnvironmentRO env, boolean unwrap, Set<? extends DFField> fields) {
        Preconditions.checkNotNull(ids, "ids");
        if (ids.isEmpty()) {
            return Collections.emptyMap();
        }
        ImmutableList<Comparable<?>> idsCopy = ImmutableList.copyOf(ids);
        // Without the cache, all required fields are fetched for every id, since nothing partial
        // is known.
        Set<DFField> missingFields = Sets.newHashSet(calculateRequiredFields(fields));
        Map<Comparable<?>, Map<String, Object>> data = fetchData(Maps.newHashMap(), missingFields, idsCopy, unwrap);
        // Rows are still stored in the cache unless running on the server, even on this uncached
        // path.
        unwrapAndHandleCaching(data, unwrap);
        Preconditions.checkState(data.keySet().size() <= idsCopy.size(),
                "Number of data rows does not match ids for which it should be provided.");
        Preconditions.checkState(Sets.newHashSet(idsCopy).containsAll(data.keySet()), "Data rows do not match ids for which it should be provided.");
        return data;
    }

    private Map<Comparable<?>, Map<String, Object>> fetchData(Map<Comparable<?>, Map<String, Object>> partialData,
                                                              Set<DFField> missingFields,
                                                              List<Comparable<?>> missingRowIds,
                                                              boolean unwrap) {
        List<DFField> allEntityFields = entity.getFields().getItems();
        // Fetching every field uses the one-argument dao call. Example: an entity with 5 fields
        // and 5 missing fields matches; 4 of 5 does not.
        boolean retrieveAllFields = missingFields.size() == allEntityFields.size() && missingFields.containsAll(allEntityFields);
        // given any set of fields, it determines which of them
        // are purely virtual and how the dependencies are transtited
        Set<DFField> virtual = Sets.newHashSet(Sets.intersection(missingFields, calculatedFields));
        virtual.addAll(Sets.intersection(missingFields, extensionFields));
        // get all virtual fields & used fields that should be evaluated
        Set<DFField> missingVirtual = Sets.newLinkedHashSet();
        // For all virtual - get real and virtual it depends on
        for (DFField virt : virtual) {
            // Each virtual field starts its own walk with a visited set holding only itself, so a
            // cycle is only detected along one dependency path.
            collectFieldDependencies(Sets.newHashSet(virt), virt, missingVirtual, missingFields);
        }
        // Leave only real fields
        missingFields.removeAll(missingVirtual);
        // get missing data and evaluate virtual fields, if any
        Map<Comparable<?>, Map<String, Object>> data = retrieveAllFields
                ? dao.getData(missingRowIds)
                : dao.getData(missingRowIds, Lists.newArrayList(missingFields));
        // Virtual fields see the cached partial values of the row merged with the fresh ones, so
        // dependencies already cached need not be fetched again.
        evaluateVirtualFields(missingVirtual, data, partialData, query, unwrap);
        return data;
    }

    /**
     * Depth first: dependencies are added to missingVirtual before the field itself, and the
     * insertion order of that linked set is the order of evaluation.
     */
    private void collectFieldDependencies(Set<DFField> visited, DFField field, Set<DFField> missingVirtual, Set<DFField> missingFields) {
        DFFieldCalcCapability calc = DIFUtilities.findCapability(field, DFFieldCalcCapability.class);
        Set<DFField> dependencies;
        if (calc != null) {
            dependencies = Sets.newHashSet(calc.getCalcTemplate().getParams());
        } else if (field instanceof DFFieldExtensionCapability) {
            dependencies = ((DFFieldExtensionCapability) field).fieldDependencies();
        } else {
            missingFields.add(field);
            return;
        }
        if (!dependencies.isEmpty()) {
            // Expected fields form this entity only
            Collection<DFField> neededFields = Collections2.filter(dependencies, DFFields.Predicates.belongTo(entity));
            for (DFField neededField : neededFields) {
                if (visited.contains(neededField)) {
                    String visitedFields = Joiner.on(", ").join(visited.stream().map(f -> f.getName()).collect(Collectors.toList()));
                    String msg = "Field " + field.getName() + " has cyclic dependency with other field. Check fields " + visitedFields + ".";
                    // A cycle is only logged; the walk stops on that branch and the field is still
                    // accepted, so evaluation goes on with what values exist.
                    LOG.log(Level.SEVERE, "Schema error: ", new IllegalStateException(msg));
                } else {
                    Set<DFField> newVisited = Sets.newLinkedHashSet(visited);
                    newVisited.add(neededField);
                    collectFieldDependencies(newVisited, neededField, missingVirtual, missingFields);
                }
            }
        }
        // dependencies accepted
        missingVirtual.add(field);
    }

    private static void evaluateVirtualFields(Set<DFField> missingVirtual, Map<Comparable<?>, Map<String, Object>> data,
                                              Map<Comparable<?>, Map<String, Object>> partialData,
                                              DFTermExpression query, boolean unwrap) {
        if (missingVirtual.isEmpty()) {
            return;
        }
        List<Comparable<?>> rowIds = Lists.newArrayList();
        Map<Comparable<?>, Map<String, Object>> inputData = Maps.newHashMap();
        for (Map.Entry<Comparable<?>, Map<String, Object>> row : data.entrySet()) {
            Comparable<?> id = row.getKey();
            Map<String, Object> values = row.getValue();
            rowIds.add(id);
            Map<String, Object> partialValues = partialData.get(id);
            Map<String, Object> partialRowData = partialValues == null ? Maps.newHashMap() : Maps.newHashMap(partialValues);
            partialRowData.putAll(values);
            inputData.put(id, partialRowData);
        }
        // Relies on the order from collectFieldDependencies: each virtual value lands in inputData
        // before any field that reads it.
        for (DFField field : missingVirtual) {
            String fieldId = field.getId();
            DFFieldCalcCapability calc = DIFUtilities.findCapability(field, DFFieldCalcCapability.class);
            if (calc != null) {
                for (Comparable<?> rowId : data.keySet()) {
                    Map<String, Object> row = inputData.get(rowId);
                    Object value = calc.getCalcTemplate().getValue(row);
                    // Calculated values are unwrapped here only when requested; extension values
                    // are stored as they are returned.
                    value = DFWrappedValues.getValue(unwrap, value);
                    storeValue(data, inputData, rowId, fieldId, value);
                }
            } else if (field instanceof DFFieldExtensionCapability) {
                Map<Comparable<?>, Object> values = ((DFFieldExtensionCapability) field).retrieveValues(rowIds, inputData, query);
                for (Map.Entry<Comparable<?>, Object> entry : values.entrySet()) {
                    Comparable<?> rowId = entry.getKey();
                    Object value = entry.getValue();
                    storeValue(data, inputData, rowId, fieldId, value);
                }
            } else {
                throw new IllegalStateException("Field '" + field.getName() + "' isn't virtual");
            }
        }
    }

    private static void storeValue(Map<Comparable<?>, Map<String, Object>> data,
                                   Map<Comparable<?>, Map<String, Object>> inputData,
                                   Comparable<?> rowId, String fieldId, Object value) {
        Map<String, Object> row = data.get(rowId);
        if (row == null) {
            row = Maps.newHashMap();
        }
        // A null result is left out of the returned row but still recorded in inputData, so later
        // virtual fields see the key with null.
        if (value != null) {
            row.put(fieldId, value);
        }
        data.put(rowId, row);

        row = inputData.get(rowId);
        if (row == null) {
            row = Maps.newHashMap();
        }
        row.put(fieldId, value);
        inputData.put(rowId, row);
    }

    private void writeStatisticks() {
        // Logs once every 500 calls, counted across both cached paths through the finally block.
        if (counter.incrementAndGet() % WRITE_STATISTICS == 0) {
            LOG.log(Level.INFO, MessageFormat
                    .format("EDPCache for entity ''{0}'' whit id ''{1}''\nnumber of queries: {2}\nnumber of hits: {3}\nnumber of misses {4}", entity.getName(),
                            entity.getId(), counter.get(), hits.get(), misses.get()));
        }
    }

    /**
     * @param missingRowIds
     *            missing row IDs - partitioned by the required fields
     */
    private void calculateMissingRows(List<? extends Comparable<?>> ids, Set<? extends DFField> fields, List<Comparable<?>> missingRowIds,
            Map<Comparable<?>, Map<String, Object>> data, boolean unwrap) {
        calculateMissingRowsAndFields(ids, fields, missingRowIds, null, data, unwrap);
    }

    /**
     * Calculate missing fields for rows not present in value cache and store found rows to data. {@code missingFields}
     * accumulates all the required fields, regardless the row they are missing.
     *
     * @param ids
     *            ID rows to check
     * @param fields
     *            required fields
     * @param missingRowIds
     *            partitioned (by the required fields) identifiers of rows not present in the entity cache. Any row, even
     *            if one required value is missing will be present here.
     * @param missingFields
     *            if null, do not locate missing fields; otherwise collect all the missing fields
     */
    private void calculateMissingRowsAndFields(List<? extends Comparable<?>> ids, Set<? extends DFField> fields, List<Comparable<?>> missingRowIds,
            Set<DFField> missingFields, Map<Comparable<?>, Map<String, Object>> data, boolean unwrap) {
        boolean findMissingFields = missingFields != null;
        ImmutableSet<? extends DFField> requiredFields = calculateRequiredFields(fields);
        // The field mapping is only built when missing fields are collected, that is on the
        // second, locked pass.
        Map<String, DFField> fieldIdToFieldMapping = findMissingFields ? getFieldIdToFieldMapping(requiredFields) : null;
        for (Comparable<?> rowId : ids) {
            LOG.log(Level.FINEST, findMissingFields ? PROCESS_ROW_WITH_FIELDS : PROCESS_ROW, rowId);
            Map<String, Object> values = valueCache.get(rowId);
            if (values == null) {
                missingRowIds.add(rowId);
                if (findMissingFields) {
                    addFieldsChecked(missingFields, requiredFields);
                }
            } else {
                // Cached rows are copied into data even if incomplete; the fetched values are
                // merged over them later.
                addUnwrappedRow(unwrap, values, rowId, requiredFields, data);
                /*
                 * row is in the cache, but maybe some fields are missing - note we need only find missing fields if
                 * missingFields was not null
                 */
                Set<String> missingFieldIdsForThisRow = calculateMissingFieldIds(values, requiredFields);
                if (!missingFieldIdsForThisRow.isEmpty()) {
                    missingRowIds.add(rowId);
                    if (findMissingFields) {
                        // Any field missing from any row is fetched for all missing rows, so some
                        // rows get values they already had.
                        addFieldsChecked(missingFields, getFieldsForIDs(fieldIdToFieldMapping, missingFieldIdsForThisRow));
                    }
                }
            }
        }
    }

    /**
     * Wraps given fields into immutable set and adds entity's ID field to it, so that is handled properly. All fields
     * are belong to entity, so additional check is not necessary.
     *
     * @return fields with ID filed added or all fields if fields are {@code null} or empty
     */
    private ImmutableSet<? extends DFField> calculateRequiredFields(Set<? extends DFField> fields) {
        List<DFField> allEntityFields = entity.getFields().getItems();
        // The ID field is always first and always required. Null or empty fields mean all entity
        // fields.
        return ImmutableSet.<DFField>builder().add(entity.getIdField()).addAll(fields != null && !fields.isEmpty() ? fields : allEntityFields).build();
    }

    private Map<String, DFField> getFieldIdToFieldMapping(ImmutableSet<? extends DFField> requiredFields) {
        Map<String, DFField> result = Maps.newHashMapWithExpectedSize(requiredFields.size());
        for (DFField field : requiredFields) {
            result.put(field.getId(), field);
        }
        return result;
    }

    /** Calculates missing fields. Missing fields are immutable set. */
    private ImmutableSet<String> calculateMissingFieldIds(Map<String, Object> values, Set<? extends DFField> requiredFields) {
        Set<String> result = complement(getIDsForFields(requiredFields), values.keySet());
        return ImmutableSet.copyOf(result);
    }

    /** Does not check the fields! Also expect no null fields. */
    private Set<String> getIDsForFields(Set<? extends DFField> fields) {
        Set<String> result = Sets.newHashSetWithExpectedSize(fields.size());
        for (DFField filed : fields) {
            result.add(filed.getId());
        }
        return result;
    }

    private void addFieldsChecked(Collection<? super DFField> accumulator, Collection<? extends DFField> newFields) {
        for (DFField newField : newFields) {
            DFEntity newEntity = newField.getEntity();
            // A field from another entity aborts the whole fetch, and the row locks are released
            // in the finally block.
            Preconditions.checkState(newEntity.equals(entity),
                    "All fields must be from the cache entity. cache entity = " + entity.getName() + "(" + entity.getId() + "), new field's entity = "
                            + newEntity.getName() + "(" + newEntity.getId() + ")");
            accumulator.add(newField);
        }
    }

    /**
     * @return list of field matched by given IDs - does not check duplicates, null contents is accepted.
     */
    private List<DFField> getFieldsForIDs(final Map<String, DFField> fieldIdToFieldMapping, final Set<String> ids) {
        List<DFField> result = Lists.newArrayList();
        for (String id : ids) {
            result.add(fieldIdToFieldMapping.get(id));
        }
        return result;
    }

    public void clear() {
        // we clear only the value cache
        valueCache.clear();
    }

    public void removeRowsFromCache(List<? extends Comparable<?>> ids) {
        for (Comparable<?> rowId : ids) {
            valueCache.remove(rowId);
        }
    }

    /**
     * Retrieves current size of entity cache.
     */
    public int size() {
        return valueCache.size();
    }

    private static void addUnwrappedRow(boolean unwrap, Map<String, Object> values, Comparable<?> rowId, Collection<? extends DFField> fields,
            Map<Comparable<?>, Map<String, Object>> data) {
        // An empty field set would put empty rows into data.
        Preconditions.checkArgument(!fields.isEmpty(), "Fields should not be empty");
        Map<String, Object> fieldsValues = Maps.newHashMap();
        for (DFField f : fields) {
            Object val = values.get(f.getId());
            // The NULL marker becomes null; a field absent from the cached row also gives null.
            Object unwrapped = val == NULL ? null : DFWrappedValues.getValue(unwrap, val);
            fieldsValues.put(f.getId(), unwrapped);
        }
        data.put(rowId, fieldsValues);
    }

    /**
     * Merges the fetched rows with already cached ones, unwraps their values if {@code unwrap} is {@code true} and
     * stores the rows in the cache unless running on server.
     */
    private void unwrapAndHandleCaching(Map<Comparable<?>, Map<String, Object>> newData, boolean unwrap) {
        for (Map.Entry<Comparable<?>, Map<String, Object>> idToRow : newData.entrySet()) {
            Comparable<?> id = idToRow.getKey();
            Map<String, Object> row = idToRow.getValue();
            ConcurrentHashMap<String, Object> cachedRow = valueCache.get(id);
            if (cachedRow != null) {
                // merging good values so not to lose already locally cached values which are not going to be overriden
                // in the cache
                mergeWithCachedRow(row, cachedRow);
            }
            if (unwrap) {
                unwrapAll(row);
            }
            if (!SERVER) {
                // The whole entry is replaced, not updated; values in the old entry that are not
                // in the merged row are lost.
                valueCache.put(id, wrapToConcurrentHashMapWithNullValues(row));
            }
        }
    }

    /**
     * Prepares the row data to be cached.
     */
    private ConcurrentHashMap<String, Object> wrapToConcurrentHashMapWithNullValues(Map<String, Object> row) {
        ConcurrentHashMap<String, Object> rowData = new ConcurrentHashMap<>();
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            String fieldId = entry.getKey();
            // skip the fields which have custom cache
            if (!extFieldIdsCustomCache.contains(fieldId)) {
                Object val = entry.getValue();
                if (val == null) {
                    // ConcurrentHashMap rejects null values, so null is stored as the NULL marker;
                    // readers must turn it back.
                    val = NULL;
                }
                rowData.put(fieldId, val);
            }
        }
        return rowData;
    }

    /**
     * Merges the new row data with the cached data. The new one wins; cached {@link #NULL} markers are turned back to
     * {@code null}.
     */
    private void mergeWithCachedRow(Map<String, Object> row, Map<String, Object> cachedRow) {
        for (Map.Entry<String, Object> entry : cachedRow.entrySet()) {
            String key = entry.getKey();
            if (!row.containsKey(key)) {
                Object value = entry.getValue();
                if (value == NULL) {
                    value = null;
                }
                row.put(key, value);
            }
        }
    }

    @Override
    public String toString() {
        return entity.getName();
    }

    // replaces each value of the row by its unwrapped value
    private void unwrapAll(Map<String, Object> row) {
        for (Map.Entry<String, Object> entry : row.entrySet()) {
            String fieldId = entry.getKey();
            Object value = entry.getValue();
            row.put(fieldId, DFWrappedValues.getUnwrappedValue(value));
        }
    }

    private class EntityPCL implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // clean up the cache values. TODO handle also the case of field change and schema change
            if ("fields".equals(evt.getPropertyName())) {
                // Update calculated and extension fields after fields have changed.
                updateCalculatedAndExtensionFields();
                // Fields removed from the entity are dropped from every cached row; added fields
                // show up as missing on the next request and get fetched.
                List<DFField> oldList = (List<DFField>) evt.getOldValue();
                List<DFField> newList = (List<DFField>) evt.getNewValue();
                Pair<List<DFField>, List<DFField>> diffs = IJCCollections.computeDiff(oldList, newList);
                List<DFField> fieldsToRemove = diffs.first;
                if (!fieldsToRemove.isEmpty()) {
                    for (Map<String, Object> rowData : valueCache.values()) {
                        for (DFField field : fieldsToRemove) {
                            rowData.remove(field.getId());
                        }
                    }
                }
            }
        }
    }

}
