/*
 * Writes field values along paths of a data tree, creating missing rows so that each path from a
 * known starting row reaches every entity being edited. updateData clears a shared static cache of
 * rows already found on paths, validates the request with PathValidator and checks the caller's
 * lock. It then locks the data provider of every entity on the paths and runs a MultiEditTask
 * inside a Spring transaction. MultiEditTask inserts missing rows as it walks each path, queues
 * field updates per entity and row, writes them in one batch per entity, and fires add and update
 * events after the transaction call returns. Locks are released and the cache entries for the
 * updated pairs are dropped whether or not the update succeeds.
 */
package com.im.df.impl.db;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.locking.AlwaysLockedLockable;
import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.df.api.capabilities.DFDataEditCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFDataTreeDataProvider;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.Operators;
import com.im.df.api.friend.locks.DFLockables;
import com.im.df.api.support.DFDao;
import com.im.df.api.support.DFUpdateDescription;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.DFUpdateResult;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The message key is read back in the constructor as the text of the always-locked lockable.
 */
@NbBundle.Messages("MSG_ForeverLockedEDP=The entity can not be modificated in this dataprovider.")
public class DBDataTreeDataProviderImpl implements DFDataTreeDataProvider {

    private static final Logger LOG = Logger.getLogger(DBDataTreeDataProviderImpl.class.getName());

    /**
     * Cache from a start id and path to the vertices whose rows already exist, with their ids. It
     * is shared by all instances and guarded by synchronizing on the map itself. Because it is a
     * WeakHashMap, an entry disappears once its IdPathPair key is no longer strongly referenced
     * elsewhere; lookups use the pair's equals and hashCode.
     */
    @VisibleForTesting
    static final Map<DFDataTreeDataProvider.IdPathPair, ImmutableMap<DFDataTree.Vertex, Comparable<?>>> EXISTING_ROWS_IN_PATHS = new WeakHashMap<>();

    /**
     * Freezes each list builder into an ImmutableList under the same key. Keys come from a Map, so
     * they are distinct, as the ImmutableMap builder requires. Entry order follows the source
     * map's iteration order, which for a HashMap is unspecified.
     */
    private static <K, V> ImmutableMap<K, ImmutableList<V>> convertToImmutable(Map<? extends K, ImmutableList.Builder<V>> map) {
        ImmutableMap.Builder<K, ImmutableList<V>> result = ImmutableMap.builder();
        for (Entry<? extends K, ImmutableList.Builder<V>> entry : map.entrySet()) {
            result.put(entry.getKey(), entry.getValue().build());
        }
        return result.build();
    }

    /**
     * Collects the entities at both ends of every edge, plus the path's own vertex when it has
     * one. The Set drops repeats, so an entity on several paths appears once. A path with no edges
     * and a null vertex adds nothing.
     */
    private static Set<DFEntity> getAllEntitiesOnPaths(Collection<? extends DFDataTree.Path> paths) {
        Set<DFEntity> entitis = Sets.newHashSet();
        for (DFDataTree.Path path : paths) {
            for (DFDataTree.Edge edge : path.getEdges()) {
                entitis.add(edge.getOrigin().getEntity());
                entitis.add(edge.getDestination().getEntity());
            }
            if (path.getVertex() != null) {
                entitis.add(path.getVertex().getEntity());
            }
        }
        return entitis;
    }

    /**
     * Lockable that this provider exposes and that updateData checks the caller's lock against.
     */
    private final DBLockingUtilities.LockableEx lockable;

    private final DFDataTree dataTree;

    private final DBSchemaDataProviderImpl sdProvider;

    public DBDataTreeDataProviderImpl(DFDataTree dataTree, DBSchemaDataProviderImpl sdProvider, boolean dmlEditorRole) {
        this.sdProvider = sdProvider;
        this.dataTree = dataTree;
        // Without the editor role the provider gets an AlwaysLockedLockable carrying the read-only
        // message. The cast gives both branches the LockableEx type of the field.
        this.lockable = dmlEditorRole
                ? DBLockingUtilities.createLockableSupport("DFDataTreeDataProvider")
                : (DBLockingUtilities.LockableEx) new AlwaysLockedLockable(
                        "Data table read-only",
                        NbBundle.getMessage(DBDataTreeDataProviderImpl.class, "MSG_ForeverLockedEDP")
                );
    }

    /**
     * Blocks until every entity touched by the paths has its data provider locked. If the thread
     * is interrupted, the interrupt flag is restored before the exception is thrown. Locks already
     * taken at that point are released before the exception is thrown.
     */
    private ImmutableList<DFLock> obtainLocks(Set<DFDataTree.Path> paths, String reason) {
        // The builder keeps the locks taken so far, so a failure part way through can release
        // exactly those.
        ImmutableList.Builder<DFLock> resultBuilder = ImmutableList.builder();
        Set<DFEntity> entitis = getAllEntitiesOnPaths(paths);
        // Locks are taken one entity at a time in the Set's iteration order, and each call waits
        // until its lock is granted.
        for (DFEntity entity : entitis) {
            try {
                DFEntityDataProvider edp = DFEntityDataProviders.find(entity);
                DFLock lock = DFLockables.obtainLockBlocking(DIFUtilities.getLockable(edp), reason);
                resultBuilder.add(lock);
            } catch (InterruptedException ex) {
                unlockAll(resultBuilder.build());
                Thread.currentThread().interrupt();
                throw new RuntimeException("Cannot obtain EDP lock. Thread interrupted.", ex);
            } catch (RuntimeException | Error ex) {
                unlockAll(resultBuilder.build());
                throw ex;
            }
        }
        return resultBuilder.build();
    }

    /**
     * Used both for the normal release after an update and for the partial list when locking
     * fails.
     */
    private void unlockAll(ImmutableList<DFLock> locks) {
        for (DFLock lock : locks) {
            lock.release();
        }
    }

    /**
     * For each path, walks from its last vertex back through incoming edges until it reaches a
     * vertex without one, prepending each origin's entity. It keeps the longest chain found; a
     * later chain of equal length does not replace an earlier one. Example: last vertex C reached
     * by A to B to C gives [A, B, C]. No paths gives an empty list.
     */
    private static List<DFEntity> getEntitiesFromRootToLast(Collection<DFDataTree.Path> paths) {
        LinkedList<DFEntity> result = Lists.newLinkedList();
        for (DFDataTree.Path path : paths) {
            LinkedList<DFEntity> entities = Lists.newLinkedList();
            DFDataTree.Vertex vertex = path.getLastVertex();
            entities.add(vertex.getEntity());
            // The walk follows the tree, not the path, so the chain begins at the tree root even
            // when the path starts lower down.
            for (DFDataTree.Edge current = vertex.getIncomingEdge(); current != null; current = current.getOrigin().getIncomingEdge()) {
                entities.addFirst(current.getOrigin().getEntity());
            }
            if (entities.size() > result.size()) {
                result = entities;
            }
        }
        return result;
    }

    /**
     * Maps each vertex on the path whose row exists to that row's id. It starts from the pair's id
     * at the first vertex and follows edges while a child row can be found. It stops at the first
     * edge whose destination has no child id or no stored row, so the map covers an unbroken
     * prefix of the path. A cached result is handed out as a fresh mutable HashMap, which
     * processPath extends with the ids of rows it inserts without touching the cache.
     */
    @VisibleForTesting
    static Map<DFDataTree.Vertex, Comparable<?>> findExistingRows(DFDataTreeDataProvider.IdPathPair path) {
        // The whole lookup, database reads included, runs under the map's monitor, so concurrent
        // callers for any path wait for each other.
        synchronized (EXISTING_ROWS_IN_PATHS) {
            ImmutableMap<DFDataTree.Vertex, Comparable<?>> existingRows = EXISTING_ROWS_IN_PATHS.get(path);
            if (existingRows != null) {
                return Maps.newHashMap(existingRows);
            }

            Map<DFDataTree.Vertex, Comparable<?>> result = Maps.newHashMap();

            result.put(path.getPath().getFirstVertex(), path.getId());
            Comparable<?> currentId = path.getId();
            for (DFDataTree.Edge edge : path.getPath().getEdges()) {
                Comparable<?> childId = getChildId(edge.getRelationshipDir(), currentId);
                // A child id alone is not enough: when both key fields are ID fields the parent id
                // comes back unchanged, so the row must be read to confirm that it exists.
                if (childId != null && isRowPresent(edge.getDestination().getEntity(), childId)) {
                    result.put(edge.getDestination(), childId);
                    currentId = childId;
                } else {
                    break;
                }
            }

            // The result is cached per IdPathPair until an update starts or updates the pair (updateData).
            EXISTING_ROWS_IN_PATHS.put(path, ImmutableMap.copyOf(result));
            return result;
        }
    }

    /**
     * Reads the entity's ID field for the given id. A missing row, or one whose id value reads
     * null, counts as absent.
     */
    private static boolean isRowPresent(DFEntity entity, Comparable<?> id) {
        return retrieveValue(entity.getIdField(), id) != null;
    }

    private static boolean isIDField(DFField field) {
        return field.equals(field.getEntity().getIdField());
    }

    /**
     * Finds the child ID for the given relationship direction and the parent
     * ID.
     *
     * @param relationshipDir the relationship direction
     * @param id the parent id
     * @return the child id. The child ID can be {@code null} if there is no
     * matching child ID.
     */
    private static Comparable<?> getChildId(final DFRelationship.Direction relationshipDir, Comparable<?> id) {
        DFField srcField = relationshipDir.getSrcField();
        DFField destField = relationshipDir.getDestField();
        // Shared key: both sides are ID fields, so the child row has the parent's id. Example:
        // parent 7 gives child 7.
        if (isIDField(srcField) && isIDField(destField)) {
            return id;
        }
        // The parent's ID is referenced by a field in the child, so the child entity is searched
        // for the row whose destField equals the parent id.
        if (isIDField(srcField)) {
            return retrieveId(destField, id);
        }
        // The child's ID is stored in the parent, so srcField is read from the parent row and used
        // as the child id.
        if (isIDField(destField)) {
            return (Comparable<?>) retrieveValue(srcField, id);
        }
        // Neither side is an ID. The parent's srcField value is read first, then the child row
        // whose destField holds that value is looked up; a null value ends the search with null.
        Comparable<?> childValue = (Comparable<?>) retrieveValue(srcField, id);
        return childValue == null ? null : retrieveId(destField, childValue);
    }

    /**
     * Loads one field of one row through the entity's data provider, with no progress reporting.
     * Returns null when the row is missing from the result or the field value is null.
     */
    private static Object retrieveValue(DFField field, Comparable<?> id) {
        DFEntityDataProvider edp = DFEntityDataProviders.find(field.getEntity());
        Map<Comparable<?>, Map<String, Object>> data = edp.getData(
                Collections.singletonList(id),
                Collections.singleton(field),
                DFEnvironmentRO.DEV_NULL
        );
        Map<String, Object> row = data.get(id);
        return row == null
                ? null
                : row.get(field.getId());
    }

    /**
     * Runs an equality query on the field and returns the single matching id, or null when nothing
     * matches. More than one match throws IllegalStateException, because a path step must resolve
     * to one row.
     */
    private static Comparable<?> retrieveId(DFField field, Comparable<?> value) {
        DFEntityDataProvider edp = DFEntityDataProviders.find(field.getEntity());

        DFTermExpression query = DFTermsFactory.createFieldOperatorValueExpr(
                Operators.EQUALS,
                field,
                null,
                new Object[]{value});
        List<? extends Comparable<?>> ids = edp.queryForIds(
                query,
                SortDirective.EMPTY,
                DFEnvironmentRO.DEV_NULL
        );
        if (ids.size() > 1) {
            throw new IllegalStateException("More than one ID is applicable");
        }
        return ids.isEmpty() ? null : ids.get(0);
    }

    @Override
    public DFLockable getLockable() {
        return lockable;
    }

    @Override
    public DFSchemaDataProvider getSchemaDataProvider() {
        return sdProvider;
    }

    @Override
    public DFDataTree getDataTree() {
        return dataTree;
    }

    /**
     * An empty description returns an empty map before any cache change, lock or write.
     */
    @Override
    public ImmutableMap<IdPathPair, ImmutableList<DFDataTreeDataProvider.VertexUpdateResult>> updateData(
            PathUpdateDescription updateDescription,
            DFEnvironmentRW env
    ) {
        if (updateDescription.isEmpty()) {
            return ImmutableMap.of();
        }
        // rows found before, on any path, may have changed since (another path, another provider)
        synchronized (EXISTING_ROWS_IN_PATHS) {
            EXISTING_ROWS_IN_PATHS.clear();
        }
        // Validation runs after the clear because isPathUnequivocal calls findExistingRows, so it
        // sees the rows as they are now. Any error throws IllegalStateException before anything is
        // locked or written.
        verifyPathsAndThrowException(updateDescription);

        // The caller's lock must satisfy this provider's lockable. Its reason is reused when
        // locking each entity's data provider.
        lockable.checkLock(env.getLock());
        ImmutableList<DFLock> locks = obtainLocks(updateDescription.getPaths(), env.getLock().getReason());
        // The task captures the entity chain and the per-entity value fields at construction,
        // before the transaction starts.
        MultiEditTask multiEditTask = new MultiEditTask(dataTree, updateDescription, env);
        try {
            return updateInTransaction(multiEditTask);
        } finally {
            // Runs whether the transaction returned or threw, so entity locks are released on
            // success and on failure alike.
            unlockAll(locks);
            // the rows found on these paths before the update are not the rows on them now
            synchronized (EXISTING_ROWS_IN_PATHS) {
                EXISTING_ROWS_IN_PATHS.keySet().removeAll(updateDescription.getIdPathPairs());
            }
        }
    }

    /**
     * Runs every check, value acceptance included, and merges all messages into a Set, so an error
     * repeated for each path pair is reported once. Throws one IllegalStateException that lists
     * the messages one per line, in the Set's order.
     */
    private void verifyPathsAndThrowException(PathUpdateDescription updateDescription) throws IllegalStateException {
        Set<String> errors = Sets.newHashSet();
        PathValidator pValidator = new PathValidator(updateDescription, true);
        ImmutableMap<IdPathPair, ImmutableList<String>> validate = pValidator.validate();
        for (List<String> errorList : validate.values()) {
            errors.addAll(errorList);
        }
        if (!errors.isEmpty()) {
            StringBuilder sb = new StringBuilder("The paths are not updateble:\n");
            for (String error : errors) {
                sb.append(error).append('\n');
            }
            throw new IllegalStateException(sb.toString());
        }
    }

    /**
     * Runs the same checks as updateData except value acceptance, and returns the messages per
     * pair instead of throwing.
     */
    @Override
    public ImmutableMap<IdPathPair, ImmutableList<String>> validate(PathUpdateDescription updateDescription) {
        PathValidator pValidator = new PathValidator(updateDescription);
        return pValidator.validate();
    }

    /**
     * Synchronized on this provider, so two updates through the same instance run one after the
     * other. The task runs inside a TransactionTemplate; a RuntimeException from it propagates and
     * skips the events. Events are fired only after execute returns, outside the transaction
     * callback.
     */
    private synchronized ImmutableMap<IdPathPair, ImmutableList<DFDataTreeDataProvider.VertexUpdateResult>> updateInTransaction(
            final MultiEditTask multiEditTask
    ) throws IllegalStateException, TransactionException {
        TransactionTemplate tt = new TransactionTemplate(sdProvider.getTransactionManager());
        ImmutableMap<IdPathPair, ImmutableList<VertexUpdateResult>> result
                = (ImmutableMap<IdPathPair, ImmutableList<VertexUpdateResult>>) tt.execute(
                        new TransactionCallback() {
                    @Override
                    public Object doInTransaction(TransactionStatus ts) {
                        return multiEditTask.process();
                    }
                }
                );
        multiEditTask.fireEntityEvents();
        return result;
    }

    /**
     * Holds the state of one updateData call. It walks each id path, inserts missing rows through
     * the entity DAOs, and collects field updates and the ids to report in events. process must
     * run before fireEntityEvents, which reads the maps that process fills.
     */
    private final static class MultiEditTask {

        private final DFSchema schema;

        private final DFDataTree.Vertex rootVertex;

        private final DFDataTreeDataProvider.PathUpdateDescription updateDescription;

        private final DFEnvironmentRW env;

        /**
         * Entity chain from the tree root to the end of the longest path. update writes these
         * entities first, in this order.
         */
        private final List<DFEntity> rootToEdited;

        /**
         * Returns the inner map for a key, creating and storing an empty HashMap on first use.
         */
        private static <K, L, V> Map<L, V> getSubmap(Map<K, Map<L, V>> map, K key) {
            Map<L, V> result = map.get(key);
            if (result == null) {
                result = Maps.newHashMap();
                map.put(key, result);
            }
            return result;
        }
        /**
         * Pending updates, keyed entity, then row id, then field id, to the new value. A later
         * write to the same field of the same row replaces the earlier one.
         */
        private final Map<DFEntity, Map<Comparable<?>, Map<String, Object>>> entityUpdateDataMap = Maps.newHashMap();
        /**
         * Ids of inserted rows per entity, reported as ADD events.
         */
        private final Map<DFEntity, Set<Comparable<?>>> entityInsertMap = Maps.newHashMap();
        /**
         * Ids of rows per entity that were updated, or whose relationship gained a new child row;
         * reported as UPDATE events.
         */
        private final Map<DFEntity, Set<Comparable<?>>> entityUpdateMap = Maps.newHashMap();
        /**
         * Vertex most recently seen for each entity across all paths of this task; used to place
         * value updates.
         */
        private final Map<DFEntity, DFDataTree.Vertex> entityToVertexMap = Maps.newHashMap();
        /**
         * Fields carrying new values, grouped by entity. It tells createInsertRow which values
         * belong in a new row and tells fireEntityEvents which field ids to report.
         */
        private final Map<DFEntity, List<DFField>> entityFieldsMap;

        private MultiEditTask(DFDataTree dataTree, DFDataTreeDataProvider.PathUpdateDescription updateDescription, DFEnvironmentRW env)
                throws IllegalStateException {
            this.rootVertex = dataTree.getRootVertex();
            this.schema = dataTree.getSchema();
            this.updateDescription = updateDescription;
            this.env = env;
            this.rootToEdited = getEntitiesFromRootToLast(updateDescription.getPaths());
            entityFieldsMap = createEntityToFieldMap(updateDescription.getValues().keySet());
        }

        /**
         * Paths are processed in the order of the description's pairs. Each path's inserts go to
         * the DAO during processPath, while all queued updates are written together by update
         * after every path is done.
         */
        ImmutableMap<IdPathPair, ImmutableList<DFDataTreeDataProvider.VertexUpdateResult>> process() {
            Map<IdPathPair, ImmutableList.Builder<DFDataTreeDataProvider.VertexUpdateResult>> result = Maps.newHashMap();
            for (DFDataTreeDataProvider.IdPathPair idPath : updateDescription.getIdPathPairs()) {
                result.put(idPath, processPath(idPath));
            }
            update();
            return DBDataTreeDataProviderImpl.convertToImmutable(result);
        }

        /**
         * ADD events for all entities are fired before any UPDATE event.
         */
        void fireEntityEvents() {
            fireEntityEvents(DBEntityDataProviderImpl.EventType.ADD, entityInsertMap);
            fireEntityEvents(DBEntityDataProviderImpl.EventType.UPDATE, entityUpdateMap);
        }

        /**
         * Fires one event per entity with all its changed ids and the ids of that entity's value
         * fields; an entity with no value fields gets an empty set. The provider comes from the
         * schema and is cast to DBEntityDataProviderImpl.
         */
        private void fireEntityEvents(DBEntityDataProviderImpl.EventType type, Map<DFEntity, Set<Comparable<?>>> map) {
            for (Entry<DFEntity, Set<Comparable<?>>> entry : map.entrySet()) {
                DFEntity entity = entry.getKey();
                DBEntityDataProviderImpl edp = (DBEntityDataProviderImpl) schema.getDataProvider().getEntityDataProvider(entity);
                Set<String> fieldsIds = new HashSet<>();
                List<DFField> fields = entityFieldsMap.get(entity);
                if (fields != null) {
                    for (DFField field : fields) {
                        fieldsIds.add(field.getId());
                    }
                }
                edp.fireEvent(type, Lists.newArrayList(entry.getValue()), null, fieldsIds);
            }
        }

        /**
         * Starts from the rows already present on the path and inserts a row for every destination
         * vertex still missing one. It then applies the remaining values to the rows the path now
         * reaches. The result lists link updates and inserts in edge order, followed by value
         * updates.
         */
        private ImmutableList.Builder<DFDataTreeDataProvider.VertexUpdateResult> processPath(DFDataTreeDataProvider.IdPathPair idPath) {
            ImmutableList.Builder<DFDataTreeDataProvider.VertexUpdateResult> result = ImmutableList.builder();

            Map<DFDataTree.Vertex, Comparable<?>> vertexToId = findExistingRows(idPath);

            DFDataTree.Vertex firstVertex = idPath.getPath().getFirstVertex();
            addToEntityToVertexMap(firstVertex.getEntity(), firstVertex);
            // Each path works on its own copy of the values, because createInsertRow removes the
            // fields it places in a new row. This keeps those values from being written again as
            // updates on this path, while other paths still see them.
            Map<DFField, PathUpdateDescription.ValueWrapper> values = Maps.newHashMap(updateDescription.getValues());

            for (DFDataTree.Edge edge : idPath.getPath().getEdges()) {
                addToEntityToVertexMap(edge.getOrigin().getEntity(), edge.getOrigin());
                addToEntityToVertexMap(edge.getDestination().getEntity(), edge.getDestination());
                // Only destinations without a known row get a new row. Because findExistingRows
                // stops at the first missing row, and edges run in order from the first vertex,
                // the origin has been found or inserted on an earlier edge; if its id is still
                // unknown, checkNotNull throws.
                if (vertexToId.get(edge.getDestination()) == null) {
                    Comparable<?> currentId = Preconditions.checkNotNull(vertexToId.get(edge.getOrigin()), "The id is not known");
                    Comparable<?> newId = createNewRowInDestination(currentId, edge, values, result);
                    // Recording the new id lets the next edge use this row as its origin.
                    vertexToId.put(edge.getDestination(), newId);
                }
            }

            updatePathFromValues(vertexToId, values, result);

            return result;
        }

        /**
         * Chooses one of two layouts by which side of the relationship holds the ID. If the source
         * field is the parent's ID, the new child row stores the parent id in destField and the
         * parent gets only an UPDATE event. Otherwise the child is inserted first and the parent's
         * srcField is queued to receive the new child id. Example: a new child inserted as id 12
         * under parent 5 queues srcField = 12 on row 5.
         */
        private Comparable<?> createNewRowInDestination(Comparable<?> currentId,
                DFDataTree.Edge edge,
                Map<DFField, PathUpdateDescription.ValueWrapper> values,
                ImmutableList.Builder<VertexUpdateResult> result) {
            DFField srcField = edge.getRelationshipDir().getSrcField();
            DFField destField = edge.getRelationshipDir().getDestField();

            // The new row starts from the values meant for its entity, so they are present at
            // insert time.
            Map<String, Object> row = createInsertRow(destField.getEntity(), values);

            DFDataTreeDataProvider.VertexUpdateResult insert;
            if (DBDataTreeDataProviderImpl.isIDField(srcField)) {
                row.put(destField.getId(), currentId);
                insert = insertNewRow(row, edge.getDestination());
                postponeUpdateEntityListenerEvent(srcField.getEntity(), currentId);
            } else {
                insert = insertNewRow(row, edge.getDestination());
                DFDataTreeDataProvider.VertexUpdateResult update = postponeUpdate(currentId, srcField, edge.getOrigin(), insert.getId());
                result.add(update);
            }
            Comparable<?> newId = insert.getId();
            postponeInsertEntityListenerEvent(destField.getEntity(), newId);

            result.add(insert);
            return newId;
        }

        /**
         * Groups the value fields by owning entity. An entity with no values has no entry, not an
         * empty list.
         */
        private Map<DFEntity, List<DFField>> createEntityToFieldMap(Set<DFField> fields) {
            Map<DFEntity, List<DFField>> result = Maps.newHashMap();
            for (DFField field : fields) {
                DFEntity entity = field.getEntity();
                List<DFField> entityFields = result.get(entity);
                if (entityFields == null) {
                    entityFields = Lists.newArrayList();
                    result.put(entity, entityFields);
                }
                entityFields.add(field);
            }
            return result;
        }

        /**
         * Queues each value still in the path's copy for the row at its entity's vertex. A value
         * whose vertex has no row on this path is skipped for this path, so the same value can be
         * queued once for each path that reaches its entity.
         */
        private void updatePathFromValues(
                Map<DFDataTree.Vertex, Comparable<?>> vertexToId,
                Map<DFField, PathUpdateDescription.ValueWrapper> values,
                ImmutableList.Builder<DFDataTreeDataProvider.VertexUpdateResult> result) {
            for (Entry<? extends DFField, PathUpdateDescription.ValueWrapper> entry : values.entrySet()) {
                DFField field = entry.getKey();
                Object value = entry.getValue().getValue();
                DFDataTree.Vertex vertex = getVertex(field.getEntity());
                Comparable<?> updateId = vertexToId.get(vertex);
                if (updateId != null) {
                    DFDataTreeDataProvider.VertexUpdateResult update = postponeUpdate(updateId, field, vertex, value);
                    result.add(update);
                }
            }
        }

        /**
         * Because the map is shared by all paths of the task, an entity that occurs at several
         * vertices resolves to whichever vertex was recorded last.
         */
        private DFDataTree.Vertex getVertex(DFEntity entity) {
            // first try to obtain the vertex, if exists
            DFDataTree.Vertex result = entityToVertexMap.get(entity);
            if (result == null) {
                // else lookup within data tree
                result = DIFUtilities.findEntityInDataTree(rootVertex, entity);
                addToEntityToVertexMap(entity, result);
            }
            return result;
        }

        private void addToEntityToVertexMap(DFEntity entity, DFDataTree.Vertex result) {
            entityToVertexMap.put(entity, result);
        }

        private void postponeInsertEntityListenerEvent(DFEntity entity, Comparable<?> newId) {
            postponeEntityListenerEvent(entityInsertMap, entity, newId);
        }

        private void postponeUpdateEntityListenerEvent(DFEntity entity, Comparable<?> newId) {
            postponeEntityListenerEvent(entityUpdateMap, entity, newId);
        }

        /**
         * Gets or creates the id set for the entity. The set drops an id reported twice, so each
         * row appears once in the event.
         */
        private void postponeEntityListenerEvent(Map<DFEntity, Set<Comparable<?>>> map, DFEntity entity, Comparable<?> newId) {
            Set<Comparable<?>> changedIds = map.get(entity);
            if (changedIds == null) {
                changedIds = Sets.newHashSet();
                map.put(entity, changedIds);
            }
            changedIds.add(newId);
        }

        /**
         * Queues one field change in the row's pending map and notes an UPDATE event for the row.
         * The field must belong to the vertex's entity, otherwise checkArgument throws
         * IllegalArgumentException. The returned result is built from the row's whole pending map,
         * not just this field.
         */
        private DFDataTreeDataProvider.VertexUpdateResult postponeUpdate(Comparable<?> id,
                DFField field,
                DFDataTree.Vertex vertex,
                Object newValue) {
            Preconditions.checkArgument(field.getEntity().equals(vertex.getEntity()));
            DFEntity entity = field.getEntity();

            Map<Comparable<?>, Map<String, Object>> entityUpdate = getSubmap(entityUpdateDataMap, entity);
            Map<String, Object> rowUpdate = getSubmap(entityUpdate, id);
            rowUpdate.put(field.getId(), newValue);

            postponeUpdateEntityListenerEvent(entity, id);

            return DFDataTreeDataProvider.VertexUpdateResult.createUpdateResult(id, vertex, rowUpdate);
        }

        /**
         * Inserts the row at once through the entity's DAO. A reported exception is rethrown
         * wrapped in a RuntimeException, which stops the task. The id from the DAO's update info
         * becomes the row's id.
         */
        private DFDataTreeDataProvider.VertexUpdateResult insertNewRow(Map<String, Object> row, DFDataTree.Vertex vertex) {
            DFDao dao = getEntityImpl(vertex.getEntity()).getDao();
            DFUpdateInfo uinfo = dao.insert(row, null, env);
            Throwable ex = uinfo.getException();
            if (ex != null) {
                throw new RuntimeException(ex);
            }
            Comparable<?> id = uinfo.getId();
            return DFDataTreeDataProvider.VertexUpdateResult.createInsertResult(id, vertex, row);
        }

        /**
         * The cast gives access to the DAO; an entity of any other class throws
         * ClassCastException.
         */
        private DBEntityAbstractImpl getEntityImpl(DFEntity entity) {
            return (DBEntityAbstractImpl) entity;
        }

        /**
         * Entities on the root-to-last chain are written first, in chain order. Pending updates
         * for any other entity are written after them.
         */
        private void update() {
            for (DFEntity entity : rootToEdited) {
                Map<Comparable<?>, Map<String, Object>> entityUpdate = entityUpdateDataMap.get(entity);
                if (entityUpdate != null) {
                    updateEntity(entity, entityUpdateDataMap.get(entity));
                }
            }
            for (Entry<DFEntity, Map<Comparable<?>, Map<String, Object>>> entry : entityUpdateDataMap.entrySet()) {
                if (!rootToEdited.contains(entry.getKey())) {
                    updateEntity(entry.getKey(), entry.getValue());
                }
            }
        }

        /**
         * Sends all queued rows of one entity to the DAO in a single update call, and throws on
         * the first unsuccessful result with that result's exception wrapped.
         */
        private void updateEntity(DFEntity entity, Map<Comparable<?>, Map<String, Object>> data) {
            List<DFUpdateDescription> updates = Lists.newArrayList();
            for (Entry<Comparable<?>, Map<String, Object>> entry : data.entrySet()) {
                updates.add(DFUpdateDescription.create(entity, entry.getKey(), entry.getValue()));
            }
            Map<DFUpdateDescription, DFUpdateResult> result = getEntityImpl(entity).getDao().update(updates, true, env);
            for (DFUpdateResult res : result.values()) {
                if (!res.isSuccessful()) {
                    throw new RuntimeException(res.getException());
                }
            }
        }

        /**
         * Moves each value field of the entity from the path's copy into the new row, keyed by
         * field id. An entity with no value fields yields an empty row.
         */
        private Map<String, Object> createInsertRow(DFEntity entity, Map<DFField, PathUpdateDescription.ValueWrapper> values) {
            Map<String, Object> result = Maps.newHashMap();
            List<DFField> fields = entityFieldsMap.get(entity);
            if (fields != null) {
                for (DFField f : fields) {
                    result.put(f.getId(), values.remove(f).getValue());
                }
            }
            return result;
        }
    }

    /**
     * Checks an update description and returns error messages per id pair, reading rows only
     * through findExistingRows. validateValues adds the convertor acceptance check; updateData
     * enables it and validate does not.
     */
    @VisibleForTesting
    final static class PathValidator {

        private final PathUpdateDescription updateDescription;

        private final boolean validateValues;

        PathValidator(PathUpdateDescription updateDescription) {
            this(updateDescription, false);
        }

        PathValidator(PathUpdateDescription updateDescription, boolean validateValues) {
            this.updateDescription = updateDescription;
            this.validateValues = validateValues;
        }

        /**
         * An empty description yields no errors. Otherwise the checks run in a fixed order and
         * their messages are appended per pair, so a pair's list holds field-edit errors, then
         * missing required fields, then path errors, then value errors.
         */
        @VisibleForTesting
        ImmutableMap<IdPathPair, ImmutableList<String>> validate() {
            if (updateDescription.isEmpty()) {
                return ImmutableMap.of();
            }
            Map<IdPathPair, ImmutableList.Builder<String>> result = Maps.newHashMap();
            append(result, verifyThatFieldsCanBeEdited());
            append(result, verifyThatNoRequiredFieldWithoutValue());
            append(result, verifyThatPathsAreUnequivocal());
            if (validateValues) {
                append(result, verifyThatValuesAreAcceptableForFields());
            }
            return DBDataTreeDataProviderImpl.convertToImmutable(result);
        }

        @VisibleForTesting
        Map<IdPathPair, List<String>> verifyThatNoRequiredFieldWithoutValue() {
            Map<IdPathPair, List<String>> result = Maps.newHashMap();
            Set<DFEntity> entitiesToInsert = getAllEntitiesOnPaths(updateDescription.getPaths());
            Set<DFEntity> firstEntities = Sets.newHashSet();
            for (DFDataTree.Path path : updateDescription.getPaths()) {
                firstEntities.add(path.getFirstVertex().getEntity());
            }
            entitiesToInsert.removeAll(firstEntities);
            for (DFEntity entity : entitiesToInsert) {
                for (String error : hasRequiredFieldWhitoutValue(entity, updateDescription.getValues())) {
                    for (IdPathPair idPath : updateDescription.getIdPathPairs()) {
                        getOrCreat(result, idPath).add(error);
                    }
                }
            }
            return result;
        }

        @VisibleForTesting
        List<String> hasRequiredFieldWhitoutValue(DFEntity entity, Map<DFField, PathUpdateDescription.ValueWrapper> values) {
            List<String> result = Lists.newArrayList();
            DFField idField = entity.getIdField();
            for (DFField field : entity.getFields().getItems()) {
                if (!field.equals(idField) && DFField.Required.TRUE.equals(field.getRequired())
                        && field.getDefaultValue().isNull()
                        && values.get(field) == null) {
                    result.add(MessageFormat.format(
                            "The field {0} in entity {1} is required but no value is defined.",
                            field.getName(),
                            entity.getName()
                    ));
                }
            }
            return result;
        }

        @VisibleForTesting
        Map<IdPathPair, List<String>> verifyThatValuesAreAcceptableForFields() {
            Map<IdPathPair, List<String>> result = Maps.newHashMap();

            List<String> errors = Lists.newArrayList();
            for (Entry<DFField, PathUpdateDescription.ValueWrapper> entry : updateDescription.getValues().entrySet()) {
                DFField field = entry.getKey();
                Object value = entry.getValue().getValue();
                if (!field.getConvertor().checkDataAcceptance(value, null)) {
                    errors.add(
                            MessageFormat.format(
                                    "The value {0} is not acceptable for field {1} in entity {2}.",
                                    value,
                                    field.getName(),
                                    field.getEntity().getName()
                            )
                    );
                }
            }
            if (!errors.isEmpty()) {
                for (IdPathPair idPath : updateDescription.getIdPathPairs()) {
                    getOrCreat(result, idPath).addAll(errors);
                }
            }

            return result;
        }

        @VisibleForTesting
        Map<IdPathPair, List<String>> verifyThatPathsAreUnequivocal() {
            Map<IdPathPair, List<String>> result = Maps.newHashMap();
            for (IdPathPair idPath : updateDescription.getIdPathPairs()) {
                List<String> error = isPathUnequivocal(idPath);
                if (!error.isEmpty()) {
                    getOrCreat(result, idPath).addAll(error);
                }
            }
            return result;
        }

        @VisibleForTesting
        List<String> isPathUnequivocal(IdPathPair idPath) {
            List<String> result = Lists.newArrayList();
            for (DFDataTree.Edge edge : idPath.getPath().getEdges()) {
                final DFRelationship.Type relationshipType = edge.getRelationshipDir().getType();
                if (relationshipType.equals(DFRelationship.Type.ONE_TO_MANY)) {
                    result.add(
                            MessageFormat.format(
                                    "The path contains one to many relationship in row with id {0}.",
                                    idPath.getId()
                            )
                    );
                    break;
                }
                if (relationshipType.equals(DFRelationship.Type.MANY_TO_MANY)) {
                    result.add(
                            MessageFormat.format(
                                    "The path contains many to many relationship in row with id {0}.",
                                    idPath.getId()
                            )
                    );
                    break;
                }

                final Map<DFDataTree.Vertex, Comparable<?>> existingRows = findExistingRows(idPath);
                if (existingRows.containsKey(edge.getDestination())) {
                    continue;
                }

                final DFField srcField = edge.getRelationshipDir().getSrcField();
                final DFField destField = edge.getRelationshipDir().getDestField();
                // Exclusive or: both ID fields, or neither, fails. Example: a parent ID linked to
                // a child foreign key passes; two plain fields fail.
                if (!(isIDField(srcField) ^ isIDField(destField))) {
                    result.add(
                            MessageFormat.format(
                                    "The primary or secondary key shoul be generated in row with id {0}",
                                    idPath.getId()
                            )
                    );
                }

                if (!DIFUtilities.isEntityDataEditable(destField.getEntity(), DFDataEditCapability.Type.INSERT)) {
                    result.add(
                            MessageFormat.format(
                                    "It is not allowed to insert data to entity {0} on row with id {1}",
                                    destField.getEntity().getName(),
                                    idPath.getId()
                            )
                    );
                }
            }
            return result;
        }

        @VisibleForTesting
        Map<IdPathPair, List<String>> verifyThatFieldsCanBeEdited() {
            Map<IdPathPair, List<String>> result = Maps.newHashMap();
            DFSchema schema = updateDescription.getValues().keySet().iterator().next().getEntity().getSchema();

            Set<DFField> fieldsInRelationship = Sets.newHashSet();
            for (DFRelationship rel : schema.getRelationships().getItems()) {
                fieldsInRelationship.add(rel.getForward().getSrcField());
                fieldsInRelationship.add(rel.getForward().getDestField());
            }
            List<String> errors = Lists.newArrayList();
            for (DFField f : updateDescription.getValues().keySet()) {
                if (isIDField(f)) {
                    errors.add(
                            MessageFormat.format(
                                    "The field {0} in entity {1} can not be edited, it is ID field",
                                    f.getName(), f.getEntity().getName()
                            )
                    );
                } else if (fieldsInRelationship.contains(f)) {
                    errors.add(
                            MessageFormat.format(
                                    "The field {0} in entity {1} can not be edited, it is part of relationship",
                                    f.getName(), f.getEntity().getName()
                            )
                    );
                }
            }
            if (!errors.isEmpty()) {
                for (IdPathPair idPath : updateDescription.getIdPathPairs()) {
                    getOrCreat(result, idPath).addAll(errors);
                }
            }

            return result;
        }

        /**
         * Adds each list to the builder under its key, creating the builder on first use, so
         * messages from later checks follow earlier ones.
         */
        private <K, V> void append(Map<K, ImmutableList.Builder<V>> toAppend, Map<K, List<V>> appendWith) {
            for (Entry<K, List<V>> entry : appendWith.entrySet()) {
                K key = entry.getKey();
                List<V> value = entry.getValue();
                ImmutableList.Builder<V> existing = toAppend.get(key);
                if (existing == null) {
                    toAppend.put(key, ImmutableList.<V>builder().addAll(value));
                } else {
                    existing.addAll(value);
                }
            }
        }

        /**
         * Gets or creates the list for a key, storing a new empty list on first use.
         */
        private <K, V> List<V> getOrCreat(Map<K, List<V>> map, K key) {
            List<V> result = map.get(key);
            if (result == null) {
                result = Lists.newArrayList();
                map.put(key, result);
            }
            return result;
        }
    }
}
