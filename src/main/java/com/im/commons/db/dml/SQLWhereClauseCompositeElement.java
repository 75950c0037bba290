package com.im.commons.db.dml;

import java.util.ArrayList;
import java.util.List;

/**
 * Conditions joined by AND or OR.
 */
public class SQLWhereClauseCompositeElement extends SQLWhereClauseElement {

    /**
     * How a condition is joined to the conditions before it.
     */
    public enum Type {
        AND, OR
    }

    private final List<SQLWhereClauseElement> elements = new ArrayList<>();
    /**
     * types.get(i) joins elements.get(i) to the conditions before it. The type of the first
     * condition that yields SQL is never used.
     */
    private final List<Type> types = new ArrayList<>();
    private boolean negated;

    /**
     * Makes this the negation of its conditions taken together.
     *
     * @return this
     */
    public SQLWhereClauseCompositeElement negate() {
        negated = true;
        return this;
    }

    /**
     * Adds a condition, joined to the ones before it by the given type. The conditions before
     * it are taken together: a AND b, then OR c gives (a AND b) OR c.
     */
    public void add(SQLWhereClauseElement element, Type type) {
        elements.add(element);
        types.add(type);
    }

    @Override
    void collectTables(SQLContext ctx) {
        for (SQLWhereClauseElement e : elements) {
            e.collectTables(ctx);
        }
    }

    @Override
    String generateSql(SQLContext ctx) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (int i = 0; i < elements.size(); i++) {
            String sql = elements.get(i).generateSql(ctx);
            // A condition without SQL, such as an empty nested composite, is skipped and leaves no
            // dangling AND or OR.
            if (sql.isEmpty()) {
                continue;
            }
            if (count > 0) {
                // From the third condition on, what is built so far is wrapped first. With a AND
                // b, then OR c, the result is ((a AND b) OR c).
                if (count > 1) {
                    sb.insert(0, '(').append(')');
                }
                sb.append(' ').append(types.get(i)).append(' ');
            }
            sb.append(sql);
            count++;
        }
        // No conditions give the empty string even when negated. A single condition is not
        // wrapped.
        if (negated && count > 0) {
            return "NOT (" + sb + ")";
        }
        return count > 1 ? "(" + sb + ")" : sb.toString();
    }
}
