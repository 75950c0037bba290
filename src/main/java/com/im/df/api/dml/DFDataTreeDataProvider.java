package com.im.df.api.dml;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Changes the data along paths of a data tree: the values of rows of several entities at once,
 * inserting the rows missing on a path.
 */
public interface DFDataTreeDataProvider {

    /**
     * The data tree whose paths the update descriptions name.
     */
    DFDataTree getDataTree();

    DFSchemaDataProvider getSchemaDataProvider();

    /**
     * Guards changes made through updateData.
     */
    DFLockable getLockable();

    /**
     * @return for each path with its starting row, what was inserted and updated
     */
    ImmutableMap<IdPathPair, ImmutableList<VertexUpdateResult>> updateData(PathUpdateDescription updateDescription,
            DFEnvironmentRW env);

    /**
     * @return for each path with its starting row, the problems found (empty lists when none)
     */
    ImmutableMap<IdPathPair, ImmutableList<String>> validate(PathUpdateDescription updateDescription);

    /**
     * A path of the data tree with the id of the row its first vertex starts at.
     */
    final class IdPathPair {

        private final DFDataTree.Path path;
        private final Comparable<?> id;

        public IdPathPair(DFDataTree.Path path, Comparable<?> id) {
            // The path is required, but the id may be null. Two pairs with null ids on the same
            // path are equal.
            this.path = Objects.requireNonNull(path, "path");
            this.id = id;
        }

        public DFDataTree.Path getPath() {
            return path;
        }

        public Comparable<?> getId() {
            return id;
        }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof IdPathPair)) {
                return false;
            }
            IdPathPair o = (IdPathPair) obj;
            // Equality and hashCode both use path and id, so pairs work as map keys in the results
            // of updateData and validate.
            return path.equals(o.path) && Objects.equals(id, o.id);
        }

        @Override
        public int hashCode() {
            return Objects.hash(path, id);
        }

        @Override
        public String toString() {
            // For example, id 42 gives "42@" followed by the path's own text.
            return id + "@" + path;
        }
    }

    /**
     * The new values of fields, to write along the paths.
     */
    final class PathUpdateDescription {

        private final ImmutableList<IdPathPair> idPathPairs;
        private final Map<DFField, ValueWrapper> values;

        /**
         * @param values the new value of each field; a field of a vertex on the path
         */
        public PathUpdateDescription(Collection<IdPathPair> idPathPairs, Map<DFField, ValueWrapper> values) {
            // Copies the pairs, so later changes to the caller's collection do not reach this
            // description. The Guava copy throws NullPointerException on a null pair.
            this.idPathPairs = ImmutableList.copyOf(idPathPairs);
            // Copies the values in the caller's order and wraps them read-only. A field absent
            // from the map is left unchanged, and a field mapped to a wrapper of null is set to
            // null.
            this.values = Collections.unmodifiableMap(new LinkedHashMap<DFField, ValueWrapper>(values));
        }

        /**
         * @return true when there are no paths or no values
         */
        public boolean isEmpty() {
            // Either side empty means nothing to write. One path with no values, or values with no
            // paths, both count as empty.
            return idPathPairs.isEmpty() || values.isEmpty();
        }

        public Collection<IdPathPair> getIdPathPairs() {
            return idPathPairs;
        }

        /**
         * @return the distinct paths of the pairs
         */
        public Set<DFDataTree.Path> getPaths() {
            // A LinkedHashSet drops repeated paths but keeps first-seen order. Pairs (1, A), (2,
            // A), (3, B) give {A, B}.
            Set<DFDataTree.Path> paths = new LinkedHashSet<DFDataTree.Path>();
            for (IdPathPair p : idPathPairs) {
                paths.add(p.getPath());
            }
            // Returned read-only; the order of the set above is kept.
            return ImmutableSet.copyOf(paths);
        }

        public Map<DFField, ValueWrapper> getValues() {
            return values;
        }

        /**
         * A new value; wrapped so that a null value is told apart from no value.
         */
        public static final class ValueWrapper {

            /**
             * May be null; the wrapper itself being present is what marks the field as set.
             */
            private final Object value;

            public ValueWrapper(Object value) {
                this.value = value;
            }

            public Object getValue() {
                return value;
            }
        }
    }

    /**
     * What happened to one row of a path: inserted with values, or updated with values.
     */
    final class VertexUpdateResult {

        private final boolean insert;
        private final Comparable<?> id;
        private final DFDataTree.Vertex vertex;
        private final Map<String, Object> values;

        /**
         * Private, so results come only from the two factories, which fix the insert flag.
         */
        private VertexUpdateResult(boolean insert, Comparable<?> id, DFDataTree.Vertex vertex,
                Map<String, Object> values) {
            this.insert = insert;
            this.id = id;
            this.vertex = vertex;
            // The map is kept as given, not copied.
            this.values = values;
        }

        /**
         * @param values the inserted values by field id
         */
        public static VertexUpdateResult createInsertResult(Comparable<?> id, DFDataTree.Vertex vertex,
                Map<String, Object> values) {
            // Marks the row as newly inserted on the path.
            return new VertexUpdateResult(true, id, vertex, values);
        }

        /**
         * @param values the new values by field id
         */
        public static VertexUpdateResult createUpdateResult(Comparable<?> id, DFDataTree.Vertex vertex,
                Map<String, Object> values) {
            // Marks an existing row whose values were changed.
            return new VertexUpdateResult(false, id, vertex, values);
        }

        /**
         * @return true for an inserted row, false for an updated one
         */
        public boolean isInsert() {
            return insert;
        }

        public Comparable<?> getId() {
            return id;
        }

        public DFDataTree.Vertex getVertex() {
            return vertex;
        }

        public Map<String, Object> getValues() {
            return values;
        }
    }
}
