/*
 * Fetches child-row ids for selected parent rows along a data tree and caches single-parent
 * results per child vertex. The constructor walks the tree from the root. It attaches a weak
 * edge-change listener to each vertex and a data listener to each child entity's data provider,
 * and any row change clears every cached list. fetchIds picks the path by parent count.
 * getChildIds builds an EQUALS or IN_LIST id query, ANDs in the entity filter set through
 * setFilter, and runs it on the schema data provider. Caching has two levels: an outer cache per
 * vertex that expires when idle, and an inner cache per parent id tagged with the sort used.
 */
package com.im.df.impl.db.resultset;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFDataTree.Edge;
import com.im.df.api.ddl.DFDataTree.Vertex;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFEntityDataProviders;
import com.im.df.api.dml.DFSchemaDataProvider;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermsFactory;
import com.im.df.api.dml.EarlyResultsConsumer;
import com.im.df.api.dml.Operators;
import com.im.df.api.friend.data.filter.ResultsFilter;
import com.im.df.api.friend.data.filter.VertexResultsFilter;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.SortDirective;
import com.im.df.api.util.DIFUtilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.openide.util.WeakListeners;

import static com.google.common.base.Preconditions.checkNotNull;
import static com.im.df.api.ddl.DFSchemas.find;

/**
 * A helper class to manage master detail relationship of a result set.
 */
class MasterDetailRetriever {

    private final Vertex rootVertex;
    private final DFEntity rootEntity;
    private final DFSchemaDataProvider dataProvider;
    /**
     * Keeps a strong reference to each child entity's data listener, keyed by entity id, for the
     * retriever's lifetime; a later registration for the same entity replaces the stored listener.
     */
    private final Map<Object, ChildEDPListener> edpListeners = new HashMap<>();
    /**
     * Outer cache holding one IdsCache per child vertex, dropped after 20 minutes without access
     * and emptied completely by clearIdCache.
     */
    private final Cache<Vertex, IdsCache> idCache = CacheBuilder.newBuilder().expireAfterAccess(20, TimeUnit.MINUTES).build();
    /**
     * Shared builder for the inner per-parent caches; each IdsCache builds its own cache from it,
     * so every vertex holds at most about 1000 parent ids before entries are evicted.
     */
    private final CacheBuilder<Object, Object> idCacheBuilder = CacheBuilder.newBuilder().concurrencyLevel(1).maximumSize(1000);
    /**
     * Held in a field so the listener stays strongly reachable while vertices only reference it
     * through weak listeners.
     */
    private final PropertyChangeListener vertexesPCL = new VertexesPCL();

    /**
     * Volatile because setFilter and the queries in getChildIds may run on different threads; the
     * filter is read per query, so cached lists reflect the filter current when they were loaded.
     */
    private volatile ResultsFilter filters;

    public MasterDetailRetriever(DFDataTree dataTree) {
        this(dataTree, null);
    }

    @VisibleForTesting
    MasterDetailRetriever(DFDataTree dataTree, DFSchemaDataProvider schemaDataProvider) {
        rootVertex = checkNotNull(dataTree.getRootVertex());
        rootEntity = checkNotNull(rootVertex.getEntity());
        // With no provider given, the data provider of the root entity's schema is used.
        dataProvider = (schemaDataProvider == null) ? find(rootEntity).getDataProvider() : schemaDataProvider;

        // The root is watched for edge changes, and the existing tree is then walked once so every
        // child already present gets listeners.
        rootVertex.addPropertyChangeListener(WeakListeners.propertyChange(vertexesPCL, rootVertex));
        iterateEdges(rootVertex);
    }

    void setFilter(ResultsFilter filters) {
        this.filters = filters;
    }

    /**
     * Any row change in a child entity drops the cached id lists of every vertex, not only the
     * affected one.
     */
    private class ChildEDPListener implements DFEntityDataListener {

        @Override
        public void rowsAdded(DFEntityDataEvent evt) {
            clearIdCache();
        }

        @Override
        public void rowsDeleted(DFEntityDataEvent evt) {
            clearIdCache();
        }

        @Override
        public void rowsUpdated(DFEntityDataEvent evt) {
            clearIdCache();
        }
    }

    /**
     * Registers listeners for each child of vertex and recurses depth first. visitedChildren is
     * new on every call and starts with the root, so it only skips the root and repeated
     * destinations among this vertex's own edges; walking an already visited vertex again, as
     * VertexesPCL does, registers listeners again.
     */
    private void iterateEdges(Vertex vertex) {
        Set<Vertex> visitedChildren = Sets.newHashSet(rootVertex);
        DFSchemaDataProvider dataProvider = find(rootEntity).getDataProvider();
        for (Edge childEdge : vertex.getEdges()) {
            DFDataTree.Vertex childVertex = childEdge.getDestination();
            DFEntity childEty = childVertex.getEntity();

            if (visitedChildren.add(childVertex)) {
                childVertex.addPropertyChangeListener(WeakListeners.propertyChange(vertexesPCL, childVertex));

                DFEntityDataProvider edp = DFEntityDataProviders.find(childEty);
                ChildEDPListener edpListener = new ChildEDPListener();
                edp.addDFEntityDataListener(DIFUtilities.weakEntityDataListener(edpListener, edp));
                edpListeners.put(childEty.getId(), edpListener);

                iterateEdges(childVertex);
            }
        }
    }

    private class VertexesPCL implements PropertyChangeListener {

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Only edge changes matter; the changed vertex is walked again so newly attached
            // children get listeners and their data changes clear the cache.
            if ("edges".equals(evt.getPropertyName())) {
                Vertex vertex = (DFDataTree.Vertex)evt.getSource();
                iterateEdges(vertex);
            }
        }
    }

    /**
     * Clear cached values.
     */
    public void clearIdCache() {
        idCache.invalidateAll();
    }

    /**
     * Fetches the child entity IDs for the given parent row IDs.
     */
    public List<? extends Comparable<?>> fetchIds(final List<? extends Comparable<?>> parentRowIds, final Vertex child, SortDirective sort, DFEnvironmentRO env) {
        return fetchIds(parentRowIds, child, sort, null, env);
    }

    /**
     * No parents give an empty immutable list without a query, exactly one parent goes through the
     * per-vertex cache, and two or more query directly using the child's incoming relationship
     * direction.
     */
    public List<? extends Comparable<?>> fetchIds(final List<? extends Comparable<?>> parentRowIds, final Vertex child, SortDirective sort, EarlyResultsConsumer erc, DFEnvironmentRO env) {
        assert child != null;
        if (parentRowIds.isEmpty()) {
            return ImmutableList.of();
        } else if (parentRowIds.size() == 1) {
            return fetchIdsForSingleParent(parentRowIds.iterator().next(), child, sort, erc, env);
        } else { // just retrieve without caching
            return getChildIds(parentRowIds, child.getIncomingEdge().getRelationshipDir(), sort, erc, env);
        }
    }

    /**
     * On a cache hit the stored list is returned and erc receives nothing; only a miss runs the
     * query that feeds erc. Guava makes concurrent callers for the same parent id wait for a
     * single load.
     */
    private List<? extends Comparable<?>> fetchIdsForSingleParent(final Comparable<?> parentRowId, final Vertex child, final SortDirective sort, final EarlyResultsConsumer erc, final DFEnvironmentRO env) {
        assert parentRowId != null;
        assert child != null;

        Cache<Comparable<?>, List<? extends Comparable<?>>> cache = getCacheForVertex(child, sort);
        try {
            return cache.get(parentRowId, new Callable<List<? extends Comparable<?>>>() {

                @Override
                public List<? extends Comparable<?>> call() {
                    return getChildIds(ImmutableList.of(parentRowId), child.getIncomingEdge().getRelationshipDir(), sort, erc, env);
                }
            });
        } catch (ExecutionException ex) {
            // ExecutionException carries checked exceptions from the loader; its cause is rethrown
            // unchecked.
            throw new RuntimeException(ex.getCause()); // should not happen
        }
    }

    /**
     * Returns the inner cache for child, creating one for sort if the vertex has none. Each
     * IdsCache is tied to one sort: after a call with sort A, a call with sort B finds A, so the
     * loop swaps in a fresh empty cache for B and A's entries are lost; going back to A starts
     * empty again.
     */
    private Cache<Comparable<?>, List<? extends Comparable<?>>> getCacheForVertex(Vertex child, SortDirective sort) {
        IdsCacheBuilder newCache = new IdsCacheBuilder(sort);
        IdsCache sortAndCache;
        try {
            sortAndCache = idCache.get(child, newCache);
        } catch (Exception ex) {
            // should not happen
            throw new RuntimeException(ex);
        }
        // newCache.call() yields a cache with the requested sort, so the loop body runs at most
        // once.
        while (!sortAndCache.getSort().equals(sort)) {
            sortAndCache = newCache.call();
            idCache.put(child, sortAndCache);
        }
        return sortAndCache.getCache();
    }

    /**
     * Builds the id query on the relationship's source entity id field and runs it for the
     * destination entity; for parentIds [5] the expression is EQUALS 5, for [5, 7] it is IN_LIST
     * 5, 7.
     */
    private List<? extends Comparable<?>> getChildIds(List<? extends Comparable<?>> parentIds, DFRelationship.Direction dir, SortDirective sort, EarlyResultsConsumer erc, DFEnvironmentRO env) {
        DFEntity srcEntity = dir.getSrcField().getEntity();
        DFEntity destEntity = dir.getDestField().getEntity();

        Map<String, Object> options = ImmutableMap.<String, Object>of("query.option.caseInsensitiveSearch", false);
        DFTermExpression query = DFTermsFactory.createFieldOperatorValueExpr(parentIds.size() == 1 ? Operators.EQUALS : Operators.IN_LIST, srcEntity.getIdField(), options, parentIds.toArray());
        // The destination entity's filter is ANDed onto the id query unless its operator is
        // ALL_DATA, which would not restrict anything.
        VertexResultsFilter resultFilter = (filters == null) ? null : filters.getFilterForEntity(destEntity);
        if (resultFilter != null) {
            DFTermExpression filter = resultFilter.getFilterExpression();
            if (!filter.getOperator().equals(Operators.ALL_DATA)) { 
                query = DFTermsFactory.createExprAndOr(Operators.AND, Lists.newArrayList(query, filter), query.getOptions());
            }
        }

        // The root vertex's data tree is passed along as context for the query on destEntity.
        return dataProvider.queryForIds(destEntity, rootVertex.getDataTree(), query, sort, erc, env);
    }

    /**
     * Pairs an inner parent-id cache with the sort its lists were fetched with, so
     * getCacheForVertex can detect a sort change.
     */
    private final class IdsCache {

        private final SortDirective sort;
        private final Cache<Comparable<?>, List<? extends Comparable<?>>> cache;

        public IdsCache(SortDirective sort) {
            this.sort = sort;
            this.cache = idCacheBuilder.build();
        }

        public SortDirective getSort() {
            return sort;
        }

        public Cache<Comparable<?>, List<? extends Comparable<?>>> getCache() {
            return cache;
        }
    }

    /**
     * Loader passed to idCache.get, and also called directly to replace a cache whose sort
     * differs.
     */
    private final class IdsCacheBuilder implements Callable<IdsCache> {

        private final SortDirective sort;

        public IdsCacheBuilder(SortDirective sort) {
            this.sort = sort;
        }

        @Override
        public IdsCache call() {
            return new IdsCache(sort);
        }
    }
}
