/*
 * Renders one comparison of a column with a '?' parameter. The column's table is first registered
 * with the context so that it gets an alias. The column is then written through that alias,
 * followed by the operator's SQL text.
 */
package com.im.commons.db.dml;

/**
 * A comparison of a column with a value given as a statement parameter ('?').
 */
public class SQLWhereClauseTermElement extends SQLWhereClauseElement {

    /**
     * The comparison operators.
     */
    public enum SQL_OPERATORS {
        EQUALS("="),
        LESS_THAN("<"),
        GREATER_THAN(">");

        private final String sql;

        SQL_OPERATORS(String sql) {
            this.sql = sql;
        }

        public String getSql() {
            return sql;
        }
    }

    private final TableColumn column;
    private final SQL_OPERATORS operator;

    public SQLWhereClauseTermElement(TableColumn column, SQL_OPERATORS operator) {
        this.column = column;
        this.operator = operator;
    }

    @Override
    void collectTables(SQLContext ctx) {
        ctx.addTable(column.getTable());
    }

    @Override
    String generateSql(SQLContext ctx) {
        // Gives the column as the context writes it, then a space, the operator text and " ?"; the
        // value is bound later.
        return ctx.column(column) + ' ' + operator.getSql() + " ?";
    }
}
