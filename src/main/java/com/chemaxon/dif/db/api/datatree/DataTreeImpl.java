/*
 * Models a data tree as a tree of vertices. Each vertex holds an entity, and each child hangs from
 * an edge that follows a relationship direction out of its parent's entity. The tree also keeps an
 * initial sort per entity id and containers for its views, queries and scripts. getXmlBean turns
 * vertices, sorts and extra attributes into the stored definition. A stored addEdgeInternal and
 * DTUpdater both write changes as an update operation built from the definition before and after
 * the change.
 */
package com.chemaxon.dif.db.api.datatree;

import com.chemaxon.dif.db.api.item.DBItemAbstractImpl;
import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.api.query.QueriesContainer;
import com.chemaxon.dif.db.api.script.ScriptsContainer;
import com.chemaxon.dif.db.api.view.ViewsContainer;
import com.chemaxon.dif.db.spi.ddl.DFContainerAccess;
import com.google.common.base.Preconditions;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFScript;
import com.im.df.api.ddl.DFScriptParent;
import com.im.df.api.ddl.DFView;
import com.im.df.api.support.SortDirective;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.DataTreeInfo;
import com.im.ijcs.api.ddl.dto.DataTreeSortInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.SortInfo;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A data tree: a root vertex for an entity, with child vertices reached by relationship
 * directions. It holds its views, queries and scripts, and the initial sort of each entity.
 */
public class DataTreeImpl extends DBItemAbstractImpl implements DFDataTree, DFScriptParent {

    /**
     * Implementation type written into every stored definition that getXmlBean makes.
     */
    static final String IMPL_TYPE = "IJC_Default_Implementation_v1_DataTree";

    public static final String PROP_VIEWS = "views";
    public static final String PROP_QUERIES = "queries";
    /** Fired by a vertex when an edge was added to it. */
    public static final String PROP_EDGES = "edges";

    /**
     * The root vertex has no incoming edge; every other vertex is created by the edge that leads
     * to it.
     */
    private final V root;
    /**
     * Keyed by entity id. A ConcurrentHashMap takes no null keys or values, so a map passed to the
     * constructor must hold none.
     */
    private final Map<String, SortDirective> initialSorts = new ConcurrentHashMap<>();
    private final ViewsContainer views = new ViewsContainer(this);
    private final QueriesContainer queries = new QueriesContainer(this);
    private final ScriptsContainer scripts = new ScriptsContainer(this);

    protected DataTreeImpl(String id, String name, String description, DFEntity rootEntity,
            Map<String, SortDirective> initialSortDirectives) {
        super(id, name, description);
        // The root entity is checked first, so a null one fails with a NullPointerException naming
        // rootEntity before any vertex exists.
        this.root = new V(Preconditions.checkNotNull(rootEntity, "rootEntity"), null);
        if (initialSortDirectives != null) {
            initialSorts.putAll(initialSortDirectives);
        }
    }

    /**
     * @param initialSortDirectives the initial sort by entity id, may be null
     */
    public static DataTreeImpl create(String id, String name, String description, DFEntity rootEntity,
            Map<String, SortDirective> initialSortDirectives) {
        return new DataTreeImpl(id, name, description, rootEntity, initialSortDirectives);
    }

    @Override
    public DFSchema getSchema() {
        // The schema is reached through the root entity; the tree keeps no schema reference of its
        // own.
        return root.getEntity().getSchema();
    }

    @Override
    public V getRootVertex() {
        return root;
    }

    @Override
    public DFContainer<DFView> getViews() {
        return views;
    }

    public DFContainer<DFQuery> getQueries() {
        return queries;
    }

    public DFContainer<DFScript> getScripts() {
        return scripts;
    }

    public DFContainerAccess<DFQuery> getQueryAccess() {
        return queries;
    }

    public DFContainerAccess<DFScript> getScriptAccess() {
        return scripts;
    }

    @Override
    public DFContainer<?> findContainer(ModelChangeDescription.PhysicalType type) {
        // Only views, queries and scripts live in a data tree; any other physical type gives null.
        switch (type) {
            case VIEW:
                return views;
            case QUERY:
                return queries;
            case SCRIPT:
                return scripts;
            default:
                return null;
        }
    }

    /** One handle per data tree: the result sets of the tree are kept by it. */
    private final Handle<DFDataTree> handle = () -> this;

    @Override
    public Handle<DFDataTree> getHandle() {
        return handle;
    }

    // ---- initial sort

    /**
     * @return the sort the vertices of the entity start with, or null
     */
    public SortDirective getInitialSortDirective(String entityId) {
        return initialSorts.get(entityId);
    }

    /**
     * Remembers the sort of the entity for the vertex states created later; it is stored with the
     * next stored change of the tree.
     */
    public void setInitialSortDirective(String entityId, SortDirective sort) {
        // A null sort clears the entity's entry, because the concurrent map rejects null values;
        // getInitialSortDirective then returns null for it.
        if (sort == null) {
            initialSorts.remove(entityId);
        } else {
            initialSorts.put(entityId, sort);
        }
    }

    /**
     * Drops the initial sorts of entities that are not in the tree, and from the others the fields
     * not of their entity.
     */
    public void correctInitialSortDirectives() {
        // Walks a copy of the entries, so the removals and replacements below do not act on the
        // map being iterated. For example, a sort kept for an entity id that no vertex holds is
        // dropped, and a sort for entity A that also names a field of entity B keeps only its A
        // fields.
        for (Map.Entry<String, SortDirective> e : new ArrayList<>(initialSorts.entrySet())) {
            // When an entity sits at several vertices, the first vertex the depth-first search
            // reaches decides which fields count as foreign.
            V v = root.findVertex(e.getKey());
            if (v == null) {
                initialSorts.remove(e.getKey());
                continue;
            }
            List<DFField> foreign = new ArrayList<>();
            for (DFField f : e.getValue().getFields()) {
                if (f.getEntity() != v.getEntity()) {
                    foreign.add(f);
                }
            }
            // The entry is rewritten only when a foreign field was found; otherwise the sort
            // object is left as it was.
            if (!foreign.isEmpty()) {
                initialSorts.put(e.getKey(), SortDirective.removeFields(e.getValue(), foreign));
            }
        }
    }

    // ---- stored definition

    @Override
    public DataTreeInfo getXmlBean() {
        DataTreeSortInfo sortInfo = null;
        // With no initial sorts, the stored definition gets a null sort info rather than an empty
        // one.
        if (!initialSorts.isEmpty()) {
            List<SortInfo> sorts = new ArrayList<>();
            for (Map.Entry<String, SortDirective> e : initialSorts.entrySet()) {
                // A LinkedHashMap keeps the fields in sort order, each field id mapped to true
                // when ascending.
                Map<String, Boolean> flags = new LinkedHashMap<>();
                for (SortDirective.Item item : e.getValue().getSorts()) {
                    flags.put(item.getField().getId(), item.isAscending());
                }
                sorts.add(new SortInfo(e.getKey(), flags));
            }
            sortInfo = new DataTreeSortInfo(sorts);
        }
        // Views, queries and scripts are written as empty lists; only the vertices, extra
        // attributes and sorts come from this object.
        return new DataTreeInfo(getId(), getName(), getDescription(), IMPL_TYPE, root.getEntity().getId(),
                childVertices(root), InfoUtils.mapToProps(getXAttributesImpl().getXAttributes()), sortInfo,
                List.of(), List.of(), List.of());
    }

    /**
     * Writes the subtree under a vertex. Each child entry is the id of the relationship owning the
     * edge's direction, followed by the child's own subtree. For root A with an edge to B over
     * relationship R1, and B with an edge to C over R2, the result is [R1 with [R2 with []]].
     */
    private static List<DataTreeInfo.ChildVertexDTO> childVertices(V v) {
        List<DataTreeInfo.ChildVertexDTO> kids = new ArrayList<>();
        for (Edge e : v.edges) {
            kids.add(new DataTreeInfo.ChildVertexDTO(e.getRelationshipDir().getOwner().getId(),
                    childVertices((V) e.getDestination())));
        }
        return kids;
    }

    @Override
    protected AbstractUpdater createUpdater() {
        return new DTUpdater();
    }

    /** Stores name, description and extra attribute changes with updateDataTree. */
    final class DTUpdater extends AbstractUpdater {

        DTUpdater() {
            super(DataTreeImpl.this);
        }

        /**
         * Builds the new definition from the old stored one. Name, description and extra
         * attributes come from the updater only when they are listed in updatedProps. Vertices,
         * sorts, views, queries and scripts are copied unchanged, so this updater never changes
         * the shape of the tree.
         */
        @Override
        protected OperationDefinition createOperation(ItemPersistentInfo old) {
            DataTreeInfo o = (DataTreeInfo) old;
            DataTreeInfo nue = new DataTreeInfo(o.getId(),
                    updatedProps.contains(PROP_NAME) ? newName : o.getName(),
                    updatedProps.contains(PROP_DESCRIPTION) ? newDescription : o.getDescription(),
                    o.getImplType(), o.getEntityId(), o.getChildVertices(),
                    updatedProps.contains(PROP_XATTRIBUTES) ? updatedXAttributes(o.getXAttributes()) : o.getXAttributes(),
                    o.getSortInfo(), o.getViews(), o.getQueries(), o.getScripts());
            // The operation carries both the old and the new definition, under the id of the
            // schema.
            return OperationDefinitionFactory.updateDataTree(getSchema().getId(), o, nue);
        }
    }

    // ---- vertices

    /**
     * A vertex of the tree: an entity, reached from its parent vertex by an edge.
     */
    public final class V implements Vertex {

        private final DFEntity entity;
        private final Edge incoming;
        /**
         * A CopyOnWriteArrayList lets findVertex, childVertices and users of getEdges iterate
         * while an edge is being added; each iteration sees the list as it was when it began.
         */
        private final List<Edge> edges = new CopyOnWriteArrayList<>();
        /**
         * Listeners here only ever hear PROP_EDGES, fired by a storing addEdgeInternal.
         */
        private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

        V(DFEntity entity, Edge incoming) {
            this.entity = entity;
            this.incoming = incoming;
        }

        @Override
        public DFEntity getEntity() {
            return entity;
        }

        @Override
        public DFDataTree getDataTree() {
            return DataTreeImpl.this;
        }

        @Override
        public List<Edge> getEdges() {
            // A read-only view over the live list: callers see edges added later but cannot add
            // their own.
            return Collections.unmodifiableList(edges);
        }

        @Override
        public Edge getIncomingEdge() {
            return incoming;
        }

        /**
         * Vertices are never taken out of a tree here.
         */
        @Override
        public boolean isValid() {
            return true;
        }

        /**
         * Searches depth-first, this vertex before its children and children in the order their
         * edges were added. When one entity appears at several vertices, the first one reached is
         * returned; null means no vertex holds the entity.
         */
        @Override
        public V findVertex(String entityId) {
            if (entity.getId().equals(entityId)) {
                return this;
            }
            for (Edge e : edges) {
                V found = ((V) e.getDestination()).findVertex(entityId);
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener) {
            pcs.addPropertyChangeListener(listener);
        }

        /**
         * Adds a child vertex reached by the direction.
         *
         * @param store true to store the changed tree (needs the DDL lock), false while the tree is
         * read from its stored definition
         * @return the new edge
         * @throws IllegalArgumentException when the direction does not start at the entity of this
         * vertex
         */
        public Edge addEdgeInternal(DFRelationship.Direction dir, boolean store, DFEnvironmentRW env) {
            // Checked before anything changes, so a direction from another entity leaves the tree
            // untouched.
            if (dir.getSrcField().getEntity() != entity) {
                throw new IllegalArgumentException("Direction " + dir + " does not start at " + entity.getName());
            }
            // When storing, the DDL lock is tested and the definition taken before the edge is
            // added, so the update operation gets the tree's state both before and after.
            DataTreeInfo old = null;
            if (store) {
                DBLockingUtilities.testDDLLock(DataTreeImpl.this, env);
                old = getXmlBean();
            }
            // Copied before the add so that the event below can carry the old edge list.
            List<Edge> oldEdges = new ArrayList<>(edges);
            E edge = new E(this, dir);
            // The edge is in the list before applyOperations, so the second getXmlBean already
            // includes it.
            edges.add(edge);
            if (store) {
                getSchemaImpl().applyOperations(
                        List.of(OperationDefinitionFactory.updateDataTree(getSchema().getId(), old, getXmlBean())), env);
                // Listeners hear only of stored changes; an edge added while the tree is read from
                // its stored definition fires nothing.
                pcs.firePropertyChange(PROP_EDGES, oldEdges, new ArrayList<>(edges));
            }
            return edge;
        }

        @Override
        public String toString() {
            return "V[" + entity.getName() + "]";
        }
    }

    /**
     * Each edge builds its own destination vertex from the destination entity of its direction,
     * with itself as that vertex's incoming edge. Every edge therefore has a fresh vertex, and the
     * vertices form a tree even when an entity repeats.
     */
    private final class E implements Edge {

        private final V origin;
        private final V destination;
        private final DFRelationship.Direction dir;

        E(V origin, DFRelationship.Direction dir) {
            this.origin = origin;
            this.dir = dir;
            this.destination = new V(dir.getDestField().getEntity(), this);
        }

        @Override
        public Vertex getOrigin() {
            return origin;
        }

        @Override
        public Vertex getDestination() {
            return destination;
        }

        @Override
        public DFRelationship.Direction getRelationshipDir() {
            return dir;
        }
    }
}
