package com.im.commons.db.dml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The way from one table to another: pairs of columns that must be equal.
 */
public class SQLJoin {

    /**
     * No join: the table is used directly.
     */
    public static final SQLJoin NO_JOIN = new SQLJoin(new Path(Collections.<TableColumn>emptyList(),
            Collections.<TableColumn>emptyList()));

    /**
     * The column pairs of a join.
     */
    public static class Path {

        private final List<TableColumn[]> pairs = new ArrayList<>();

        /**
         * A direct join: from.get(i) = to.get(i).
         */
        public Path(List<? extends TableColumn> from, List<? extends TableColumn> to) {
            addPairs(from, to);
        }

        /**
         * A join through a join table: from.get(i) = joinFrom.get(i) and
         * to.get(i) = joinTo.get(i), where joinFrom and joinTo are columns of the join table.
         */
        public Path(List<? extends TableColumn> from, List<? extends TableColumn> to,
                List<? extends TableColumn> joinFrom, List<? extends TableColumn> joinTo) {
            // The join table sits between the two tables: both from and to are paired with columns
            // of the join table, never with each other.
            addPairs(from, joinFrom);
            addPairs(to, joinTo);
        }

        private void addPairs(List<? extends TableColumn> left, List<? extends TableColumn> right) {
            // Columns pair by position, so both lists must have the same length; empty lists add
            // nothing.
            if (left.size() != right.size()) {
                throw new IllegalArgumentException("Join columns do not pair: " + left + " " + right);
            }
            for (int i = 0; i < left.size(); i++) {
                // Each pair is {left, right}, and SQLElementFactory turns it into "left = right".
                pairs.add(new TableColumn[]{left.get(i), right.get(i)});
            }
        }

        List<TableColumn[]> getPairs() {
            // Returns the list itself, not a copy.
            return pairs;
        }
    }

    private final Path path;

    public SQLJoin(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }
}
