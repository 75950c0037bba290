/*
 * One equality between two join columns, written as aliased left = right after its tables have
 * been registered in the context.
 */
package com.im.commons.db.dml;

/**
 * The equality of two columns of a join.
 */
final class SQLJoinCondition extends SQLWhereClauseElement {

    private final TableColumn left;
    private final TableColumn right;

    SQLJoinCondition(TableColumn left, TableColumn right) {
        this.left = left;
        this.right = right;
    }

    @Override
    void collectTables(SQLContext ctx) {
        // This must run before generateSql, or alias throws for an unregistered table.
        ctx.addTable(left.getTable());
        ctx.addTable(right.getTable());
    }

    @Override
    String generateSql(SQLContext ctx) {
        return ctx.column(left) + " = " + ctx.column(right);
    }
}
