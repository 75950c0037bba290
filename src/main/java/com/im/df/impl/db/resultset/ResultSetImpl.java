/*
 * Keeps, for one data tree, a list of row ids and a selection for every vertex, and keeps each
 * child vertex in step with its parent's selected rows. A query or id list is applied at the root
 * through applyQuery or applyList: the query is validated, merged with the search domain and
 * recorded, then loadDataToSubtree runs it for the root, and each id update calls updateChildren,
 * which refreshes the child vertices from the parent's selection through tasks on a shared
 * executor. Selecting rows in a vertex starts those child refreshes in parallel and waits for all
 * of them. Mutating public calls first check that the caller's environment holds this result set's
 * lock. Changes are reported as property change events, on the result set and on each vertex
 * state, and listeners on vertices, entities and data providers react to new edges, invalid
 * vertices, removed fields and deleted rows.
 */
package com.im.df.impl.db.resultset;

import com.chemaxon.dif.db.api.datatree.DataTreeImpl;
import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.api.locking.DBLockingUtilities.LockableEx;
import com.chemaxon.dif.db.api.locking.DBLockingUtilities.LockedRunnable;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.im.commons.Pair;
import com.im.commons.progress.CancelException;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.EnvUtils;
import com.im.commons.progress.EnvUtils.DFFeedbackWithCancel;
import com.im.commons.progress.PropertyChangeEventWithEnv;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFDataTree.Edge;
import com.im.df.api.ddl.DFDataTree.Vertex;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship.Direction;
import com.im.df.api.ddl.DFRelationship.Type;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermExpressions;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.EarlyResultsConsumer;
import com.im.df.api.dml.Operators;
import com.im.df.api.dml.TermErrors;
import com.im.df.api.friend.data.filter.ResultsFilterRegistry;
import com.im.df.api.friend.locks.DFLockables;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.DFSearchDomain;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;
import com.im.df.query.Queries;
import com.im.df.util.earlyresults.EarlyResultsBatcher;
import com.im.df.util.earlyresults.IdsListener;
import com.im.df.util.earlyresults.QueryFunction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.util.WeakListeners;

/**
 * Implementation of {@link DFResultSet} and provides update of the
 * {@link DFDataTree} VertexStates.
 */
public class ResultSetImpl implements DFResultSet {

    private static final Logger LOG = Logger.getLogger(ResultSetImpl.class.getName());
    /**
     * Read once when the class loads, from a system property; when true, applyQuery and
     * applyWorkingQuery log their elapsed milliseconds at INFO.
     */
    private static final boolean LOG_QUERY_TIMING = Boolean.getBoolean("com.chemaxon.dif.log.query.timing");
    /**
     * One executor shared by all result sets; its throughput limit of Integer.MAX_VALUE lets each
     * submitted child update run at once instead of queuing behind the others. The listening
     * decorator makes submit return the ListenableFuture kept in updaterTask.
     */
    private static final ListeningScheduledExecutorService SEL_RP =
            MoreExecutors.listeningDecorator(new RequestProcessor("Parallel RS ids update", Integer.MAX_VALUE));
    /**
     * Interval handed to EarlyResultsBatcher.runQuery for delivering partial id batches before the
     * final result.
     */
    private static final int RETRIEVAL_INTERVAL = 1000;
    /**
     * Logged at FINEST at the start of every queryForIds call. It is package visible so tests can
     * detect that a query was issued.
     */
    static final String QUERY_FOR_IDS_START = "queryForIds-start";
    private final DFDataTree dataTree;
    /**
     * Written only through setLastExecutedQuery, which fires an event. It holds the query after
     * the search domain has been merged in, and it is ALL_DATA after a list has been applied.
     */
    private volatile DFTermExpression lastExecutedQuery;
    /**
     * The query that applyWorkingQuery runs. Its flags for loading all convergent data and
     * filtering child data are also read during every subtree load and child update.
     */
    private volatile DFTermExpression workingQuery;
    /**
     * Stored by setSearchDomain and used only by later query and list applications. DEFAULT means
     * that nothing is restricted.
     */
    private volatile DFSearchDomain searchDomain;
    private final LockableEx rsLockable;
    /**
     * Insertion order is depth-first from the root, and a child is always added after its parent,
     * so iterating the values visits parents before their children.
     */
    private final Map<Vertex, VS> vertexStates;
    private final VS rootVS;
    private final MasterDetailRetriever mdRetriever;
    private final PropertyChangeSupport rsPcs = new PropertyChangeSupport(this);
    /**
     * True once an ALL_DATA query has returned no root rows, so ensureLoaded does not run the same
     * load again. applyQuery clears it before each run.
     */
    private volatile boolean allDataAreEmpty;
    /**
     * Both the running flag and the monitor that guards queryFeedbackWithCancel.
     */
    private final AtomicBoolean isQueryRunning = new AtomicBoolean(false);
    /**
     * Feedback of the query started most recently. It is replaced at the start of each query and
     * is never cleared, so a stop request reaches the current query.
     */
    private volatile DFFeedbackWithCancel queryFeedbackWithCancel;
    //for debug only, it helps identifying a certain ResultSet instance
    private final String id = Utils.createGuid();
    /**
     * Serializes ensureLoaded, so only one caller at a time takes the lock and loads the ids.
     */
    private final Object readAllLock = new Object();

    /**
     * Builds a state for every vertex without fetching child ids, then applies an empty list. That
     * leaves the root with zero ids and lastExecutedQuery at ALL_DATA, which is exactly the
     * condition under which ensureLoaded later runs the first real load.
     */
    ResultSetImpl(DFDataTree dataTree, DFEnvironmentRO env) {
        this.dataTree = dataTree;
        mdRetriever = new MasterDetailRetriever(dataTree);
        searchDomain = DFSearchDomain.DEFAULT;
        rsLockable = DBLockingUtilities.createLockableSupport("Result Set");
        vertexStates = new LinkedHashMap<>();
        // The map must be filled before rootVS is read from it on the next line.
        initVertexRecursively(dataTree.getRootVertex(), null, false, env);
        rootVS = vertexStates.get(dataTree.getRootVertex());
        workingQuery = DFTermExpression.ALL_DATA;
        // An empty list skips the search-domain query, so construction issues no id query for the
        // root.
        applyListInternal(Collections.<Comparable<?>>emptyList(), true, env);
    }

    /**
     * Shares the data tree and the master-detail retriever, including its id cache, with the other
     * result set. It copies each vertex's ids, sort and selection, and runs no query. The search
     * domain goes back to DEFAULT and the copy gets its own lock.
     */
    ResultSetImpl(ResultSetImpl other) {
        dataTree = other.dataTree;
        mdRetriever = other.mdRetriever;
        searchDomain = DFSearchDomain.DEFAULT;
        rsLockable = DBLockingUtilities.createLockableSupport("Result Set");
        vertexStates = new LinkedHashMap<>();
        copyVertexRecursively(other, dataTree.getRootVertex(), null);
        rootVS = vertexStates.get(dataTree.getRootVertex());
        workingQuery = other.workingQuery;
        lastExecutedQuery = other.lastExecutedQuery;
    }

    /**
     * Walks the tree depth first. Each state is put in the map before updateByParent, which looks
     * the vertex up through getVertexState and isLoadIds and would throw for a vertex that is not
     * yet registered. updateIds is true only for subtrees added later, which fill themselves from
     * the parent's current selection.
     */
    private void initVertexRecursively(Vertex vertex, VS parent, boolean updateIds, DFEnvironmentRO env) {
        VS vs = new VS(vertex, parent);
        // Registers the row-deletion listener with the entity's data provider.
        vs.init();
        vertexStates.put(vertex, vs);
        if (updateIds) {
            vs.updateByParent(env);

        }
        List<Edge> edges = vertex.getEdges();
        for (Edge e : edges) {
            initVertexRecursively(e.getDestination(), vs, updateIds, env);
        }
    }

    /**
     * Mirrors the other result set's tree with the same vertex keys, creating a new state from
     * each source state.
     */
    private void copyVertexRecursively(ResultSetImpl other, Vertex vertex, VS parent) {
        VS vs = new VS(other.vertexStates.get(vertex), parent);
        vs.init();
        vertexStates.put(vertex, vs);
        List<Edge> edges = vertex.getEdges();
        for (Edge e : edges) {
            copyVertexRecursively(other, e.getDestination(), vs);
        }
    }

    /**
     * Adds states only for destination vertices that have none. The parent state is found through
     * the new vertex's incoming edge, and the whole new subtree is filled from that parent's
     * selection.
     */
    private void edgesChanged(Vertex vertex, DFEnvironmentRO env) {
        for (Edge e : vertex.getEdges()) {
            Vertex v = e.getDestination();
            if (!vertexStates.containsKey(v)) {
                initVertexRecursively(v, vertexStates.get(v.getIncomingEdge().getOrigin()), true, env);
            }
        }
    }

    @Override
    public DFDataTree getDataTree() {
        return dataTree;
    }

    @Override
    public void setWorkingQuery(DFTermExpression workingQuery, DFEnvironmentRW env) {
        assert workingQuery != null;
        rsLockable.checkLock(env.getLock());

        final DFTermExpression oldQuery = this.workingQuery;
        this.workingQuery = workingQuery;
        firePropertyChange("workingQuery", oldQuery, workingQuery);
    }

    @Override
    public DFTermExpression getWorkingQuery() {
        return workingQuery;
    }

    @Override
    public DFTermExpression getLastExecutedQuery() {
        return lastExecutedQuery;
    }

    @Override
    public void applyWorkingQuery(DFEnvironmentRW env) {
        try {
            fireQueryIsRunning(true);
            rsLockable.checkLock(env.getLock());
            DFEnvironmentRO env2 = createFeedbackWithCancel(env);
            final long start = System.currentTimeMillis();
            applyQueryInternal(workingQuery, env2);
            if (LOG_QUERY_TIMING) {
                LOG.log(Level.INFO, "Working query took {0} ms", System.currentTimeMillis() - start);
            }
        } finally {
            fireQueryIsRunning(false);
        }
    }

    @Override
    public void applyQuery(DFTermExpression newQueryTerm, DFEnvironmentRW env) {
        try {
            fireQueryIsRunning(true);
            rsLockable.checkLock(env.getLock());
            // Cleared so that an earlier empty result does not stick. applyQueryInternal sets it
            // again if this run returns no root rows for ALL_DATA.
            allDataAreEmpty = false;
            DFEnvironmentRO env2 = createFeedbackWithCancel(env);
            final long start = System.currentTimeMillis();
            applyQueryInternal(newQueryTerm, env2);
            if (LOG_QUERY_TIMING) {
                LOG.log(Level.INFO, "Query took {0} ms", System.currentTimeMillis() - start);
            }
        } finally {
            fireQueryIsRunning(false);
        }
    }

    public boolean isAllDataAreEmpty() {
        return allDataAreEmpty;
    }

    /**
     * An invalid query is reported through the environment and changes nothing, not even
     * lastExecutedQuery. For a valid one, the id cache is cleared so child lookups fetch again,
     * and the filter is fetched from the registry for each query. The query is recorded before it
     * runs, which runQueryAndSetIDs relies on when a cancelled run returns no ids.
     */
    private void applyQueryInternal(DFTermExpression newQueryTerm, DFEnvironmentRO env) {
        final TermErrors errors = newQueryTerm.validate(dataTree);
        if (errors.hasErrors()) {
            Queries.reportErrors(errors, env);
            return;
        }
        mdRetriever.clearIdCache();
        newQueryTerm = DFTermsFactory.mergeDomainFilterWithExpression(newQueryTerm, searchDomain);
        setLastExecutedQuery(newQueryTerm);
        mdRetriever.setFilter(ResultsFilterRegistry.getInstance().getFilter(this));
        rootVS.loadDataToSubtree(newQueryTerm, true, env);
        // Only an unrestricted query can prove that the entity has no rows. A filtered query that
        // finds nothing does not set the flag.
        if (newQueryTerm.isAllData() && rootVS.getIds().isEmpty()) {
            allDataAreEmpty = true;
        }
    }

    @Override
    public boolean isQueryRunning() {
        return isQueryRunning.get();
    }

    /**
     * Wraps the caller's feedback in a cancellable one and publishes it under the same monitor
     * that requestStopQuery and isQueryCancelRequested use. The returned environment exposes only
     * that feedback and carries no lock.
     */
    private DFEnvironmentRO createFeedbackWithCancel(DFEnvironmentRO env) {
        synchronized (isQueryRunning) {
            final DFFeedbackWithCancel newFeedback = EnvUtils.createFeedbackWithCancel(env.getFeedback());
            queryFeedbackWithCancel = newFeedback;
            DFEnvironmentRO o = new DFEnvironmentRO() {
                @Override
                public DFFeedback getFeedback() {
                    return newFeedback;
                }
            };
            return o;
        }
    }

    /**
     * compareAndSet from the opposite value means an event fires only on a real change. For
     * example, calling with true while a query is already flagged as running does nothing.
     */
    private void fireQueryIsRunning(boolean newValue) {
        final boolean oldValue = !newValue;
        if (isQueryRunning.compareAndSet(oldValue, newValue)) {
            firePropertyChange("queryIsRunning", oldValue, newValue);
        }
    }

    @Override
    public void requestStopQuery() {
        synchronized (isQueryRunning) {
            if (queryFeedbackWithCancel != null) {
                queryFeedbackWithCancel.requestCancel();
            }
        }
    }

    @Override
    public boolean isQueryCancelRequested() {
        synchronized (isQueryRunning) {
            return queryFeedbackWithCancel == null ? false : queryFeedbackWithCancel.isCancelled();
        }
    }

    @Override
    public void applyList(List<? extends Comparable<?>> ids, DFEnvironmentRW env) {
        rsLockable.checkLock(env.getLock());
        applyListInternal(ids, true, env);
    }

    /**
     * Sorts result the same way as ids - it's used for SQL IN ID comparison
     * to get fetched IDs sorted by order of search list.
     *
     * @param result ids to sort
     * @param ids search list
     * @return sorted copy of result
     */
    @VisibleForTesting
    static List<? extends Comparable<?>> sortListByUsingOtherList(List<? extends Comparable<?>> result, final List<? extends Comparable<?>> ids) {
        // indexes is sorted by the id values, so sortedIds holds the ids in natural order and
        // indexes[k] is the original position of sortedIds[k]. Example: ids [30, 10, 20] gives
        // indexes [1, 2, 0] and sortedIds [10, 20, 30]. The result [20, 30, 10] then gets keys 2,
        // 0 and 1 and sorts to [30, 10, 20].
        final Integer[] indexes = new Integer[ids.size()];
        for (int i = 0; i < ids.size(); i++) {
            indexes[i] = i;
        }
        Arrays.sort(indexes, new Comparator<Integer>() {
            @Override
            public int compare(Integer o1, Integer o2) {
                // Raw Comparable, so the ids must be mutually comparable at runtime.
                Comparable c1 = ids.get(o1);
                Comparable c2 = ids.get(o2);
                return c1.compareTo(c2);
            }
        });
        final Object[] sortedIds = new Object[ids.size()];
        for (int i = 0; i < sortedIds.length; i++) {
            sortedIds[i] = ids.get(indexes[i]);
        }
        return Ordering.<Comparable<?>>from(new Comparator<Comparable<?>>() {
            @Override
            public int compare(Comparable<?> o1, Comparable<?> o2) {
                // The binary search works because sortedIds is in natural order. It relies on
                // every element of result being present in ids.
                final int idx1 = Arrays.binarySearch(sortedIds, o1);
                final int idx2 = Arrays.binarySearch(sortedIds, o2);
                return indexes[idx1].compareTo(indexes[idx2]);
            }
        }).sortedCopy(result);
    }

    /**
     * A non-empty list is first run through the search domain and the provider. The root ids are
     * then set directly, and because includeThis is false the root is not queried again. Only its
     * convergent descendants are queued, and only when the working query asks for all convergent
     * data.
     */
    private void applyListInternal(List<? extends Comparable<?>> ids, boolean clearQuery, DFEnvironmentRO env) {
        final List<? extends Comparable<?>> result = ids.isEmpty() ? ids : filterIdsBySearchDomain(ids, env);
        rootVS.setIds(result);
        final DFTermExpression idQuery = DFTermsFactory.createFieldOperatorValueExpr(Operators.IN_LIST,
                rootVS.getVertex().getEntity().getIdField(), null, result.toArray());
        rootVS.loadDataToSubtree(idQuery, false, env);
        // Both callers pass true, so after any list is applied lastExecutedQuery reads ALL_DATA.
        if (clearQuery) {
            setLastExecutedQuery(DFTermExpression.ALL_DATA);
        }
    }

    /**
     * When the domain is on the root id field, the list is intersected in memory, which keeps the
     * caller's order. Example: domain values {2, 3} and ids [3, 1, 2] give [3, 2]. A domain on
     * another field is merged into the IN_LIST query instead. When the root has no sort, the
     * provider is asked to keep list order and the result is re-sorted in memory to match
     * idsToSearch. Otherwise the provider's sorted order is kept.
     */
    private List<? extends Comparable<?>> filterIdsBySearchDomain(List<? extends Comparable<?>> ids, DFEnvironmentRO env) {
        final DFEntityDataProvider edp = DFEntityDataProviders.find(rootVS);
        final DFField rootEnityIdField = dataTree.getRootVertex().getEntity().getIdField();
        List<? extends Comparable<?>> idsToSearch = ids;
        boolean domainForNonIdField = false;
        if (searchDomain != DFSearchDomain.DEFAULT) {
            DFField field = searchDomain.getField();
            if (field.equals(rootEnityIdField)) {
                // A new list is made because retainAll changes it in place, and the caller's list
                // must stay untouched.
                idsToSearch = Lists.newArrayList(ids);
                Set<Comparable<?>> searchDomainIds =
                        new HashSet<Comparable<?>>(searchDomain.getValues());
                idsToSearch.retainAll(searchDomainIds);
            } else {
                domainForNonIdField = true;
            }
        }
        final SortDirective sort = rootVS.getSort();
        final boolean sortByList = sort == SortDirective.EMPTY;
        Map<String, Object> options = null;
        if (sortByList) {
            options = ImmutableMap.<String, Object>of("query.option.sortedByList", true);
        }
        DFTermExpression expression = DFTermsFactory.createFieldOperatorValueExpr(Operators.IN_LIST,
                rootEnityIdField, options, idsToSearch.toArray());
        if (domainForNonIdField) {
            expression = DFTermsFactory.mergeDomainFilterWithExpression(expression, searchDomain);
        }
        List<? extends Comparable<?>> result = queryForIds(edp, expression, sort, env);
        if (sortByList) {
            result = sortListByUsingOtherList(result, idsToSearch);
        }
        return result;
    }

    @Override
    public void reload(DFEnvironmentRW env) {
        rsLockable.checkLock(env.getLock());
        DFTermExpression query = getLastExecutedQuery();
        applyQuery(query == null ? DFTermExpression.ALL_DATA : query, env);
        for (VS vs : vertexStates.values()) {
            vs.reload(env);
        }
    }

    @Override
    public DFLockable getLockable() {
        return rsLockable;
    }

    @Override
    public VertexState getVertexState(Vertex vertex) {
        VS vs = vertexStates.get(vertex);
        if (vs == null) {
            throw new IllegalArgumentException("Wrong vertex: " + vertex);
        }
        return vs;
    }

    @Override
    public VertexState getRootVertexState() {
        return rootVS;
    }

    @Override
    public void setSearchDomain(DFSearchDomain searchDomain, DFEnvironmentRW env) {
        rsLockable.checkLock(env.getLock());
        final DFSearchDomain old = this.searchDomain;
        this.searchDomain = searchDomain;
        firePropertyChange("searchDomain", old, searchDomain);
    }

    @Override
    public DFSearchDomain getSearchDomain() {
        return searchDomain;
    }

    @Override
    public void clearIdCachesAndRefresh(Edge edge, DFEnvironmentRO env) {
        mdRetriever.clearIdCache();
        if (edge != null) {
            final VS thisVS = (VS) getVertexState(edge.getDestination());
            thisVS.updateByParent(env);
        }
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        // Adding, removing and snapshotting listeners share the rsPcs monitor.
        synchronized (rsPcs) {
            rsPcs.addPropertyChangeListener(l);
        }
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        synchronized (rsPcs) {
            rsPcs.removePropertyChangeListener(l);
        }
    }

    /**
     * Listeners are copied under the monitor and called outside it, on the caller's thread, so a
     * listener may add or remove listeners. Because the listeners are called directly, the event
     * goes out even when the old and new values are equal.
     */
    private void firePropertyChange(String pName, Object oldValue, Object newValue) {
        PropertyChangeListener[] listeners;
        synchronized (rsPcs) {
            listeners = rsPcs.getPropertyChangeListeners();
        }
        final PropertyChangeEvent evt = new PropertyChangeEvent(this, pName, oldValue, newValue);
        for (PropertyChangeListener listener : listeners) {
            listener.propertyChange(evt);
        }
    }

    @Override
    public DFResultSet createCopy() {
        return ResultSetRegistry.getInstance().copyResultSet(this);
    }

    /**
     * Blocks until the lock is granted. On interruption it restores the interrupt flag, logs the
     * problem and returns null, so callers must handle null.
     */
    private DFLock createLock(String reason) {
        try {
            return DFLockables.obtainLockBlocking(rsLockable, reason);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            LOG.log(Level.SEVERE, "Cannot obtain schema lock. Thread interrupted.", ex);
        }
        return null;
    }

    /**
     * Make sure that the IDs of the result set are loaded.
     *
     * @param env environment; if it holds the lock of this result set, it is used directly
     */
    @Override
    public void ensureLoaded(DFEnvironmentRO env) {
        if (!isLoadIdsNeeded()) {
            return;
        }
        synchronized (readAllLock) {
            if (isEnvironmentLockedForThis(env)) {
                loadIds((DFEnvironmentRW) env);
            } else {
                DFLock lock = createLock(NbBundle.getMessage(ResultSetImpl.class, "REASON_retrAllData"));
                if (lock != null) {
                    try {
                        loadIds(EnvUtils.createRWFromRO(env, lock));
                    } finally {
                        lock.release();
                    }
                }
            }
        }
    }

    /**
     * Uses checkLock throwing IllegalStateException as the test. A read-only environment never
     * counts as locked.
     */
    private boolean isEnvironmentLockedForThis(DFEnvironmentRO env) {
        if (env instanceof DFEnvironmentRW) {
            try {
                rsLockable.checkLock(((DFEnvironmentRW) env).getLock());
                return true;
            } catch (IllegalStateException ex) {
                LOG.log(Level.FINEST, "The environment is not locked for this result set");
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * True only when the last query was unrestricted, the root holds no rows, and an earlier
     * ALL_DATA run has not already found the entity empty.
     */
    private boolean isLoadIdsNeeded() {
        return getLastExecutedQuery().isAllData()
                && getRootVertexState().getSize() == 0
                && !isAllDataAreEmpty();
    }

    /**
     * Overwrites the user's working query with ALL_DATA, which fires "workingQuery", and then runs
     * it. INFO messages mark the start and end.
     */
    private void loadIds(DFEnvironmentRW env) {
        rsLockable.checkLock(env.getLock());
        setWorkingQuery(DFTermExpression.ALL_DATA, env);
        final String dataTreeName = getDataTree().getName();
        LOG.log(Level.INFO, "Load IDs for datatree ''{0}'' begin", dataTreeName);
        applyWorkingQuery(env);
        LOG.log(Level.INFO, "Load IDs for datatree ''{0}'' end", dataTreeName);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("data tree", dataTree.getName())
                .add("id", id)
                .toString();
    }

    @Deprecated
    @Override
    public void enableFilterSearchResults(boolean filterResults, DFEnvironmentRW env) {
        // No lock check and no event. Only the flag inside workingQuery changes, and it takes
        // effect at the next query or child update.
        workingQuery = DFTermExpressions.setFilterChildData(workingQuery, filterResults);
    }

    @Deprecated
    @Override
    public boolean isFilterSearchResults() {
        return DFTermExpressions.isFilterChildData(workingQuery, dataTree);
    }

    @Override
    public void setLoadIds(VertexState vertexState) {
        // Makes a non-root vertex fill its ids from its parent's selection. The change takes
        // effect at the next updateByParent.
        VS vs = (VS) vertexState;
        checkIfPresent(vs);
        vs.loadIds = true;
    }

    @Override
    public boolean isLoadIds(VertexState vertexState) {
        VS vs = (VS) vertexState;
        checkIfPresent(vs);
        // The root always counts as loading ids, whatever its flag says.
        return vs == rootVS || vs.loadIds;
    }

    /**
     * Linear scan over the states. It throws for a state that belongs to another result set or has
     * been removed from this one.
     */
    private void checkIfPresent(VS vs) {
        Collection<VS> vss = vertexStates.values();
        if (!vss.contains(vs)) {
            throw new IllegalStateException("Unknown VS: " + vs);
        }
    }

    /**
     * Applies a data-provider change to one vertex state while the vertex's lockable is held. The
     * lock argument is not used. Only a removal event, with add false, changes anything.
     */
    private static class VSUpdater implements LockedRunnable {

        private final DFEntityDataEvent evt;
        private final boolean add;
        private final VS vertex;

        VSUpdater(VS vertex, DFEntityDataEvent event, boolean add) {
            this.vertex = vertex;
            this.evt = event;
            this.add = add;
        }

        @Override
        public void run(DFLock lock) {
            if (!add) {
                List<? extends Comparable<?>> ids = vertex.getIds();
                // Deleting all data empties the list. Otherwise every occurrence of each deleted
                // id is removed, and setIds is called only when the size actually shrank, so
                // deletions of rows not shown fire nothing.
                if (evt.isAllData()) {
                    vertex.setIds(Collections.<Comparable<?>>emptyList());
                } else {
                    List<? extends Comparable<?>> deletedIds = evt.getIds();
                    final ArrayList<Comparable<?>> newIds = new ArrayList<Comparable<?>>(ids);
                    final int origSize = newIds.size();
                    newIds.removeAll(deletedIds);
                    if (newIds.size() != origSize) {
                        vertex.setIds(newIds);
                    }
                }
            }
        }
    }

    @Deprecated
    @Override
    public boolean isLoadAllChildRows() {
        return DFTermExpressions.isLoadAllConvergentData(workingQuery, dataTree);
    }

    @Deprecated
    @Override
    public void setLoadAllChildRows(boolean loadAllChildForConvergent, DFEnvironmentRW env) {
        // Like enableFilterSearchResults, this rewrites only a flag in workingQuery, with no lock
        // check and no event.
        workingQuery = DFTermExpressions.setLoadAllConvergentData(workingQuery, loadAllChildForConvergent);
    }

    @VisibleForTesting
    void setLastExecutedQuery(DFTermExpression query) {
        final DFTermExpression old = lastExecutedQuery;
        lastExecutedQuery = query;
        firePropertyChange("lastExecutedQuery", old, query);
    }

    /**
     * State of one vertex: an immutable id list and a selection guarded by lock, a volatile sort,
     * and its own listeners. As an inner class it reads the result set's map, working query and
     * retriever.
     */
    private final class VS implements VertexState {

        private final VS parent;
        private final Vertex vertex;
        private final PropertyChangeListener vertexPCL;
        private final PropertyChangeListener entityPCL;
        private final boolean convergent;
        @GuardedBy("lock")
        private ImmutableList<? extends Comparable<?>> ids = ImmutableList.of();
        @GuardedBy("lock")
        private SelectionDescription selection;
        /**
         * Volatile because getSort and the query callbacks read it without taking lock.
         */
        private volatile SortDirective sort;// keep volatile
        private final PropertyChangeSupport pcs;
        private final DFEntityDataListener rowsDeletedListener;
        private final Object lock = new Object();
        // for debugging an exception happening later
        private Throwable lastUpdateStackTrace = new Exception("tracing");
        @GuardedBy("updaterLock")
        private ListenableFuture<?> updaterTask = Futures.immediateFuture(null);
        @GuardedBy("updaterLock")
        private IdsListener updater;
        private final Object updaterLock = new Object();
        // whether the ids of this non-root vertex are loaded from its parent
        private volatile boolean loadIds = false;

        /**
         * The sort is resolved in this order: the directive stored in the data tree for this
         * entity, when the tree is a DataTreeImpl; then the entity's "defaultSort" extended
         * attribute; then EMPTY. Listeners are added through weak wrappers, and the fields keep
         * the strong references, so the listeners live as long as this state. A vertex is
         * convergent when its incoming relationship is one-to-one or many-to-one. The root is
         * never convergent.
         */
        private VS(Vertex vertex, VS parent) {
            this.vertex = vertex;
            this.parent = parent;
            vertexPCL = newVertexPropertyChangeListener();
            vertex.addPropertyChangeListener(WeakListeners.propertyChange(vertexPCL, vertex));
            entityPCL = newEntityPropertyChangeListener();
            final DFEntity entity = vertex.getEntity();
            entity.addPropertyChangeListener(WeakListeners.propertyChange(entityPCL, entity));
            if (dataTree instanceof DataTreeImpl) {
                SortDirective initialSortDirective = ((DataTreeImpl) vertex.getDataTree())
                        .getInitialSortDirective(entity.getId());
                if (initialSortDirective != null) {
                    sort = initialSortDirective;
                }
            }
            if (sort == null) {
                XAttributeCapability xattrCap = (XAttributeCapability)
                        DIFUtilities.findCapability(entity, XAttributeCapability.class);
                if (xattrCap != null) {
                    SortDirective sd = SortDirective.parse(entity, xattrCap.getXAttribute("defaultSort"));
                    sort = sd;
                } else {
                    sort = SortDirective.EMPTY;
                }
            }
            selection = SelectionDescription.EMPTY;
            pcs = new PropertyChangeSupport(this);
            rowsDeletedListener = rowsDeletedListener();
            final Direction direction = vertex.getIncomingEdge() == null
                    ? null
                    : vertex.getIncomingEdge().getRelationshipDir();
            convergent = direction == null ? false
                    : Type.ONE_TO_ONE.equals(direction.getType())
                    || Type.MANY_TO_ONE.equals(direction.getType());
        }

        /**
         * Copies ids, sort and selection from a state of another result set and registers new
         * listeners on the same vertex and entity. The deletion listener is registered later, by
         * init in copyVertexRecursively.
         */
        private VS(VS other, VS parent) {
            this.vertex = other.vertex;
            this.parent = parent;
            vertexPCL = newVertexPropertyChangeListener();
            vertex.addPropertyChangeListener(WeakListeners.propertyChange(vertexPCL, vertex));
            entityPCL = newEntityPropertyChangeListener();
            final DFEntity entity = vertex.getEntity();
            entity.addPropertyChangeListener(WeakListeners.propertyChange(entityPCL, entity));
            this.sort = other.sort;
            this.selection = SelectionDescription.create(other.selection, other.selection.getSubSelection());
            pcs = new PropertyChangeSupport(this);
            this.rowsDeletedListener = rowsDeletedListener();
            this.ids = ImmutableList.copyOf(other.ids);
            this.convergent = other.convergent;
        }

        /**
         * Each early batch replaces the ids and refreshes the children, so partial results appear
         * while the query runs. The final list is then set the same way. A cancelled run that
         * returns no ids, after a query has been recorded, keeps whatever the last batch set. Any
         * other cancelled result is still applied.
         */
        private void runQueryAndSetIDs(final DFTermExpression exprToRun, final DFEnvironmentRO env) {
            final IdsListener batchConsumer = new IdsListener() {
                @Override
                public void idsFound(List<? extends Comparable<?>> tempResult) {
                    setIds(tempResult);
                    updateChildren(env);
                }
            };
            final QueryFunction<Comparable<?>> queryDefinition = new QueryFunction<Comparable<?>>() {
                @Override
                public List<? extends Comparable<?>> executeQuery(EarlyResultsConsumer erc) {
                    // The sort is read when the query executes, not when the method starts.
                    return getSchemaDataProvider().queryForIds(
                            getVertex().getEntity(),
                            dataTree,
                            exprToRun,
                            getSort(),
                            erc,
                            env);
                }
            };
            final List<? extends Comparable<?>> newIds =
                    EarlyResultsBatcher.runQuery(queryDefinition, batchConsumer, RETRIEVAL_INTERVAL);

            if (env.getFeedback().isCancelled()) {
                if (newIds.isEmpty() && lastExecutedQuery != null) {
                    return; // new in progress
                }
            }
            setIds(newIds);
            updateChildren(env);
        }

        /**
         * Walks the subtree breadth first. A child is queued only when the working query asks for
         * all convergent data and the child is convergent. Each queued state runs the same
         * expression against its own entity. When includeThis is false, only this state skips its
         * query; its convergent children are still queued.
         */
        private void loadDataToSubtree(DFTermExpression exprToRun, boolean includeThis, DFEnvironmentRO env) {
            final Queue<VS> queue = Lists.newLinkedList();
            queue.add(this);

            /* due the DBRS is storing only the ID list of a vertex, the children of sub vertices -
             * where detail entity is not convergent to master - would be lost. To prevent this, only runs query
             * for convergent entities, if this was specified, by loadFullChildData; */
            while (!queue.isEmpty()) {
                final VS vs = queue.remove();

                if (DFTermExpressions.isLoadAllConvergentData(workingQuery, dataTree)) {
                    for (Edge edge : vs.getVertex().getEdges()) {
                        final Vertex dest = edge.getDestination();
                        final VS childVS = (VS) getVertexState(dest);
                        if (childVS.isConvergent()) {
                            queue.add(childVS);
                        }
                    }
                }
                if (!includeThis && vs.equals(this)) {
                    continue;
                }
                vs.runQueryAndSetIDs(exprToRun, env);
            }
        }

        /**
         * The environment comes from the event when it carries one; otherwise DEV_NULL is used.
         * Any "valid" change removes this state from the map.
         */
        private PropertyChangeListener newVertexPropertyChangeListener() {
            return new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    DFEnvironmentRO env = DFEnvironmentRO.DEV_NULL;
                    if (evt instanceof PropertyChangeEventWithEnv) {
                        env = ((PropertyChangeEventWithEnv) evt).getEnvironment();
                    }
                    if ("edges".equals(evt.getPropertyName())) {
                        edgesChanged(getVertex(), env);
                    } else if ("valid".equals(evt.getPropertyName())) {
                        destroy();
                    }
                }
            };
        }

        /**
         * When the entity's fields change, sort fields that no longer exist are dropped. The new
         * sort is applied in the background under the result set's lock, because setSort checks
         * that lock and queries again.
         */
        private PropertyChangeListener newEntityPropertyChangeListener() {
            return new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if ("fields".equals(evt.getPropertyName())) {
                        SortDirective origSort = sort;
                        List<DFField> currentlySortedFields = origSort.getFields();
                        List<DFField> fieldsToRemove = new ArrayList<DFField>();
                        List<DFField> fields = (List<DFField>) evt.getNewValue();
                        for (DFField f : currentlySortedFields) {
                            if (!fields.contains(f)) {
                                fieldsToRemove.add(f);
                            }
                        }
                        if (!fieldsToRemove.isEmpty()) {
                            final SortDirective newSort = SortDirective.removeFields(origSort, fieldsToRemove);
                            final String taskName = NbBundle.getMessage(ResultSetImpl.class,
                                    "MSG_UpdatingSortFieldDeleted");
                            new UIBackgroundRunnerRW(rsLockable, taskName, true) {
                                @Override
                                public void phase1InRequestProcessor() {
                                    setSort(newSort, getEnvironment());
                                }
                            }.start();
                        }
                    }
                }
            };
        }

        /**
         * Only deletions are acted on. They are applied while the vertex is valid, under the
         * lockable found for this state; additions and updates are ignored.
         */
        private DFEntityDataListener rowsDeletedListener() {
            return new DFEntityDataListener() {
                @Override
                public void rowsAdded(DFEntityDataEvent evt) {
                }

                @Override
                public void rowsDeleted(DFEntityDataEvent evt) {
                    if (getVertex().isValid()) {
                        ((LockableEx) DIFUtilities.getLockable(VS.this)).runLocked(
                                new VSUpdater(VS.this, evt, false),
                                NbBundle.getMessage(ResultSetImpl.class, "LOCK_UpdateRemoveRows"));
                    }
                }

                @Override
                public void rowsUpdated(DFEntityDataEvent evt) {
                }
            };
        }

        /**
         * The listener is wrapped weakly, so the provider does not keep this state alive.
         */
        private void init() {
            final DFEntityDataProvider edp = DFEntityDataProviders.find(this);
            edp.addDFEntityDataListener(DIFUtilities.weakEntityDataListener(rowsDeletedListener, edp));
        }

        /**
         * Only removes the map entry. The weakly registered listeners stay attached.
         */
        private void destroy() {
            vertexStates.remove(getVertex());
        }

        /**
         * Updates the ids from the parent selection and waits for the update to finish.
         */
        private void updateByParent(final DFEnvironmentRO env) {
            // Blocks until the child update ends. A cancelled update, replaced by a newer one, is
            // not treated as an error.
            waitFinishedUnchecked(updateByParentAsync(env));
        }

        /*
         * Starts the update of the ids from the selected parent rows in background.
         * Synchronization is necessary.
         */
        private ListenableFuture<?> updateByParentAsync(final DFEnvironmentRO env) {
            if (parent != null && vertex.isValid() && isLoadIds(getVertexState(vertex))) {
                synchronized (updaterLock) {
                    updaterTask.cancel(false);
                    final List<? extends Comparable<?>> parentIds = parent.getSelectedRowsIds();
                    updater = new IdsListener() {
                        @Override
                        public void idsFound(List<? extends Comparable<?>> newIds) {
                            synchronized (updaterLock) {
                                if (updater == this) {
                                    // A convergent child already holds its full data, so the
                                    // fetched ids only select matching rows. A non-convergent
                                    // child gets the new ids and its subtree is queried again with
                                    // them. Without the flag, the ids are replaced and the
                                    // children refreshed.
                                    if (DFTermExpressions.isLoadAllConvergentData(workingQuery, dataTree)) {
                                        /* due the DBRS is storing only the ID list of a vertex, the children of sub
                                         * vertices - where detail entity is not convergent to master - would be lost.
                                         * To prevent this, only runs query for convergent entities, if this was specified,
                                         * by loadFullChildData; */
                                        if (isConvergent()) {
                                            setSelection(SelectionDescription.create(getIndices(newIds)), env);
                                        } else {
                                            setIds(newIds);
                                            final DFTermExpression idQuery = DFTermsFactory.createFieldOperatorValueExpr(
                                                    Operators.IN_LIST, getVertex().getEntity().getIdField(), null,
                                                    getIds().toArray());
                                            loadDataToSubtree(idQuery, true, env); // include this
                                        }
                                    } else {
                                        setIds(newIds);
                                        updateChildren(env);
                                    }
                                }
                            }
                        }

                        // Maps ids to their positions in the current list, keeping newIDs order
                        // and dropping ids not present. Example: ids [a, b, c] and newIDs [c, x,
                        // a] give [2, 0].
                        private List<Integer> getIndices(List<? extends Comparable<?>> newIDs) {
                            List<Integer> result = Lists.newArrayList();

                            for (Comparable<?> newID : newIDs) {
                                int idx = VS.this.ids.indexOf(newID);
                                if (idx != -1) {
                                    result.add(idx);
                                }
                            }

                            return result;
                        }
                    };
                    // Run Updater in RequestProcessor
                    final VSIdsUpdater updaterRunnable = new VSIdsUpdater(
                            vertex, mdRetriever, parentIds, getSort(), updater, env);
                    updaterTask = SEL_RP.submit(updaterRunnable);
                }
                return updaterTask;
            }
            return Futures.immediateFuture(null);
        }

        @Override
        public List<? extends Comparable<?>> getSelectedRowsIds() {
            synchronized (lock) {
                List<Comparable<?>> selectedIds = new ArrayList<Comparable<?>>();
                try {
                    for (Integer i : getSelection()) {
                        selectedIds.add(ids.get(i));
                    }
                } catch (IndexOutOfBoundsException e) {
                    LOG.log(Level.WARNING, null, e);
                    LOG.log(Level.WARNING, "previous updates ", lastUpdateStackTrace);
                }

                return selectedIds;
            }
        }

        @Override
        public DFResultSet getResultSet() {
            return ResultSetImpl.this;
        }

        @Override
        public Vertex getVertex() {
            return vertex;
        }

        @Override
        public int getSize() {
            synchronized (lock) {
                return ids.size();
            }
        }

        @Override
        public void insertId(final Comparable<?> id, boolean selectIt, DFEnvironmentRW env) {
            rsLockable.checkLock(env.getLock());
            Pair<List<? extends Comparable<?>>, SelectionDescription> oldData = null;
            List<Comparable<?>> newIds = null;
            synchronized (lock) {
                if (!ids.contains(id)) {
                    newIds = ImmutableList.<Comparable<?>>builder().addAll(ids).add(id).build();
                    oldData = updateIdsAndSelectionInternal(newIds, selectIt
                            ? SelectionDescription.create(newIds.size() - 1) : selection);
                }
            }
            if (oldData != null) {
                fireIdsAndSelectionChange(oldData.first, oldData.second, newIds, selection);
            }
        }

        @Override
        public void removeIds(final List<? extends Comparable<?>> idsToRemove, DFEnvironmentRW env) {
            rsLockable.checkLock(env.getLock());
            Pair<List<? extends Comparable<?>>, SelectionDescription> oldData = null;
            List<? extends Comparable<?>> newIds;
            synchronized (lock) {
                final ImmutableSet<Comparable<?>> oldIds = ImmutableSet.copyOf(ids);
                final ImmutableSet<Comparable<?>> toRemoveSet = ImmutableSet.copyOf(idsToRemove);
                newIds = Sets.difference(oldIds, toRemoveSet).immutableCopy().asList();
                if (ids.size() > newIds.size()) {
                    oldData = updateIdsAndSelectionInternal(newIds, computeNewSelectionForRemoval(selection, ids, newIds));
                }
            }
            if (oldData != null) {
                fireIdsAndSelectionChange(oldData.first, oldData.second, newIds, selection);
            }
        }

        /**
         * Replaces the ids and adjusts the selection; change events are fired only for what actually changed.
         */
        void setIds(final List<? extends Comparable<?>> newIds) {
            List<Comparable<?>> newIdsPrivateList;
            Pair<List<? extends Comparable<?>>, SelectionDescription> oldData;
            synchronized (lock) {
                // Copied into an immutable list first, so later changes to the caller's list
                // cannot reach this state.
                newIdsPrivateList = ImmutableList.copyOf(newIds);
                final SelectionDescription newSel = computeNewSelection(selection, ids, newIdsPrivateList);
                oldData = updateIdsAndSelectionInternal(newIdsPrivateList, newSel);
            }
            // Events fire after lock is released, so listeners never run while holding it.
            fireIdsAndSelectionChange(oldData.first, oldData.second, newIdsPrivateList, selection);
        }

        /**
         * Refreshes the children one after another, each call blocking. setSelection instead
         * starts them all and then waits.
         */
        private void updateChildren(DFEnvironmentRO env) {
            for (Edge edge : getVertex().getEdges()) {
                Vertex dest = edge.getDestination();
                VS childVS = (VS) getVertexState(dest);
                childVS.updateByParent(env);
            }
        }

        /**
         * Reloads the provider's data, then takes ids from the parent's current selection.
         */
        public void reload(DFEnvironmentRO env) {
            DFEntityDataProvider edp = DFEntityDataProviders.find(this);
            edp.reloadData();
            updateByParent(env);
        }

        /**
         * The lock is reentrant, so callers that already hold it can call this. A selection that
         * reaches past the new list is logged and replaced by EMPTY. The old pair is returned so
         * the caller can fire events once it has released the lock.
         */
        private Pair<List<? extends Comparable<?>>, SelectionDescription> updateIdsAndSelectionInternal(
                List<? extends Comparable<?>> newIds, SelectionDescription newSel) {
            synchronized (lock) {
                final List<? extends Comparable<?>> oldIds = ids;
                ids = ImmutableList.copyOf(newIds);
                final SelectionDescription oldSel = selection;
                if (!newSel.isEmpty() && newSel.getMaxSelectionIndex() >= ids.size()) {
                    LOG.log(Level.WARNING, null, new IllegalStateException("Attempt to set wrong selection on vertex state"));
                    selection = SelectionDescription.EMPTY;
                } else {
                    selection = newSel;
                }
                lastUpdateStackTrace = new Exception("updated VS size: " + ids.size() + " max sel index "
                        + selection.getMaxSelectionIndex() + " @" + System.currentTimeMillis());
                return Pair.<List<? extends Comparable<?>>, SelectionDescription>of(oldIds, oldSel);
            }
        }

        private void fireIdsAndSelectionChange(List<? extends Comparable<?>> oldIds,
                SelectionDescription oldSel, List<? extends Comparable<?>> newIds, SelectionDescription newSel) {
            // Each property fires only when its value really changed.
            if (!oldIds.equals(newIds)) {
                pcs.firePropertyChange("ids", oldIds, newIds);
            }
            if (!oldSel.equals(newSel)) {
                pcs.firePropertyChange("selection", oldSel, newSel);
            }
        }

        @Override
        public List<? extends Comparable<?>> getIds() {
            synchronized (lock) {
                // Callers get the immutable list itself. Later updates replace it rather than
                // change it.
                return ids;
            }
        }

        @Override
        public List<? extends Comparable<?>> getIdsForParentId(Comparable<?> parentRowId, DFEnvironmentRO env) {
            if (parent == null) {
                throw new IllegalStateException();
            }
            final List<? extends Comparable<?>> parentIdList = Collections.singletonList(parentRowId);
            return mdRetriever.fetchIds(parentIdList, vertex, sort, env);
        }

        @Override
        public Comparable<?> getIdAt(int index) {
            synchronized (lock) {
                if (index < 0 || index >= ids.size()) {
                    LOG.log(Level.INFO, "no ID at position {0}, only {1} IDs",
                            new Object[]{index, ids.size()});
                    return null;
                } else {
                    return ids.get(index);
                }
            }
        }

        @Override
        @Deprecated
        public Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids, DFEnvironmentRO env) {
            final DFEntityDataProvider edp = DFEntityDataProviders.find(vertex.getEntity());
            return edp.getData(ids, env);
        }

        @Override
        public Map<Comparable<?>, Map<String, Object>> getData(List<? extends Comparable<?>> ids,
                Set<? extends DFField> fields, DFEnvironmentRO env) {

            DFEntityDataProvider edp = DFEntityDataProviders.find(vertex.getEntity());
            return edp.getData(vertex.getDataTree(), ids, fields, env);
        }


        @Override
        public Map<Comparable<?>, Map<String, Object>> getWrappedData(List<? extends Comparable<?>> ids, DFEnvironmentRO env) {

            DFEntityDataProvider edp = DFEntityDataProviders.find(vertex.getEntity());
            return edp.getWrappedData(ids, env);

        }


        @Override
        public void setSort(SortDirective newSort, DFEnvironmentRW env) {
            rsLockable.checkLock(env.getLock());
            if (sort.equals(newSort)) {
                return;
            }
            VS vs = vertexStates.get(vertex);
            final DFEntityDataProvider edp = DFEntityDataProviders.find(vs);
            ImmutableList<? extends Comparable<?>> oldIds;
            SortDirective oldSort;
            final DFTermExpression query;
            synchronized (lock) {
                oldIds = ids;
                oldSort = sort;
                query = edp.getRowCount(env) == oldIds.size() ? DFTermExpression.ALL_DATA
                        : DFTermsFactory.createFieldOperatorValueExpr(Operators.IN_LIST,
                        edp.getEntity().getIdField(), null, oldIds.toArray());
                sort = newSort;
                if (dataTree instanceof DataTreeImpl) {
                    ((DataTreeImpl) dataTree).setInitialSortDirective(vertex.getEntity().getId(), sort);
                }
            }
            // "sort" fires before the new order has been fetched.
            pcs.firePropertyChange("sort", oldSort, sort);
            List<? extends Comparable<?>> newIds;
            if (oldIds.size() <= 1) {
                newIds = oldIds;
            } else {
                newIds = queryForIds(edp, query, newSort, env);
            }
            // On cancel the new sort stays in place and its event has already fired, but the ids
            // keep their old order.
            if (env.getFeedback().isCancelled()) {
                throw new CancelException(NbBundle.getMessage(ResultSetImpl.class, "MSG_SortCancelled"));
            }
            Pair<List<? extends Comparable<?>>, SelectionDescription> oldData = null;
            synchronized (lock) {
                // Checks identity: if another update replaced the ids while the query ran, the
                // newer ids are kept and the sorted result is dropped.
                if (oldIds == ids) { // not changed
                    SelectionDescription newSel = computeNewSelection(selection, ids, newIds);
                    oldData = updateIdsAndSelectionInternal(newIds, newSel);
                }
            }
            if (oldData != null) {
                fireIdsAndSelectionChange(oldData.first, oldData.second, newIds, selection);
            }
            env.getFeedback().addMessage(DFFeedback.Type.STATUS_BAR_MESSAGE,
                    NbBundle.getMessage(ResultSetImpl.class, "MSG_DataSorted"), null);
        }

        @Override
        public SortDirective getSort() {
            return sort;
        }

        @Override
        public void setSelection(SelectionDescription newSel, DFEnvironmentRO env) {
            SelectionDescription oldSel = null;
            boolean changed = false;
            synchronized (lock) {
                if (!newSel.isEmpty() && newSel.getMaxSelectionIndex() >= ids.size()) {
                    StringBuilder sb = new StringBuilder("Attempt to set wrong selection on vertex state");
                    sb.append(": newSel max.: (").append(newSel.getMaxSelectionIndex()).append(')');
                    sb.append(", ids size: (").append(ids.size()).append(')');
                    LOG.log(Level.INFO, null, new IllegalStateException(sb.toString()));
                    return;
                }
                if (!selection.equals(newSel)) {
                    changed = true;
                    oldSel = selection;
                    selection = newSel;
                    lastUpdateStackTrace = new Exception("updated VS size: " + ids.size() + " max sel index "
                            + selection.getMaxSelectionIndex() + " @" + System.currentTimeMillis());
                }
            }
            if (changed) {
                pcs.firePropertyChange("selection", oldSel, newSel);
            }
            // All child updates are started first so they run in parallel, then each is awaited.
            // An interrupt clears the flag and stops the waiting, but the started tasks keep
            // running.
            final List<Future<?>> tasks = Lists.newArrayList();
            for (Edge edge : vertex.getEdges()) {
                VS detailVS = vertexStates.get(edge.getDestination());
                tasks.add(detailVS.updateByParentAsync(env));
            }
            for (Future<?> t : tasks) {
                if (Thread.interrupted()) {
                    break;
                }
                waitFinishedUnchecked(t);
            }
        }

        @Override
        public SelectionDescription getSelection() {
            synchronized (lock) {
                return selection;
            }
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener l) {
            pcs.addPropertyChangeListener(l);
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener l) {
            pcs.removePropertyChangeListener(l);
        }

        @Override
        public int indexOfId(Comparable<?> id) {
            synchronized (lock) {
                return ids.indexOf(id);
            }
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).add("vertex", vertex).toString();
        }

        private boolean isConvergent() {
            return convergent;
        }
    }

    /**
     * Waits without reacting to interrupts, as Futures.getUnchecked does. A cancellation is logged
     * at FINE, while any other failure is rethrown as an unchecked exception.
     */
    private static void waitFinishedUnchecked(Future<?> t) {
        try {
            Futures.getUnchecked(t);
        } catch (CancellationException ex) {
            LOG.fine("Vertex state update was cancelled.");
        }
    }

    /**
     * Selection remapping is left to SelectionDescription. If nothing survives but rows exist, the
     * first row is selected, so a non-empty list never ends up without a selection. A first load
     * into an empty list, for instance, selects row 0.
     */
    private static SelectionDescription computeNewSelection(SelectionDescription oldSel,
            List<? extends Comparable<?>> oldIds, List<? extends Comparable<?>> newIds) {
        SelectionDescription newSel = SelectionDescription.create(oldSel, oldIds, newIds);
        if (newSel.isEmpty() && !newIds.isEmpty()) {
            newSel = SelectionDescription.create(0);
        }
        return newSel;
    }

    private static SelectionDescription computeNewSelectionForRemoval(SelectionDescription oldSel,
            List<? extends Comparable<?>> oldIds, List<? extends Comparable<?>> newIds) {
        // Removing every row clears the selection. Each selected index must lie within the old
        // list for the shift lookup below.
        if (newIds.isEmpty()) {
            return SelectionDescription.EMPTY;
        }

        // The shift at each index counts the ids removed at or before it, and each selected index
        // moves down by its shift. Example: ids [a, b, c, d], selection {1, 3}, remove b. Index 1
        // becomes 0 and index 3 becomes 2, so a and d are selected. Math.max keeps a removed
        // first row at 0.
        final Set<Comparable<?>> newSet = ImmutableSet.copyOf(newIds);
        int shift = 0;
        final int[] shiftAt = new int[oldIds.size()];
        for (int i = 0; i < oldIds.size(); i++) {
            if (!newSet.contains(oldIds.get(i))) {
                shift--;
            }
            shiftAt[i] = shift;
        }
        final List<Integer> newSelection = Lists.newArrayList();
        for (Integer index : oldSel) {
            newSelection.add(Math.max(0, index + shiftAt[index]));
        }

        return SelectionDescription.create(newSelection);
    }

    /**
     * Runs synchronously, with no early-results consumer, against this result set's data tree.
     */
    @VisibleForTesting
    List<? extends Comparable<?>> queryForIds(DFEntityDataProvider edp, DFTermExpression query, SortDirective sort,
            DFEnvironmentRO env) {
        LOG.finest(QUERY_FOR_IDS_START);
        final DFEntity edpEntity = edp.getEntity();
        return getSchemaDataProvider().queryForIds(edpEntity, dataTree, query, sort, null, env);
    }

    /**
     * Looked up on each call, from the schema of the data tree.
     */
    private DFSchemaDataProvider getSchemaDataProvider() {
        return DFSchemas.find(dataTree).getDataProvider();
    }
}
