package com.im.commons.db.dml;

/**
 * A condition given as SQL text on one table, put into the statement as it is (in parentheses).
 * The statement names its tables T0, T1, ... in the order they first appear (select list, then
 * conditions); the text refers to columns by their names alone, or by these aliases where a name
 * would be ambiguous.
 */
public class SQLWhereClauseFreeformElement extends SQLWhereClauseElement {

    private final TableDefinition table;
    private final String sql;

    public SQLWhereClauseFreeformElement(TableDefinition table, String sql) {
        this.table = table;
        this.sql = sql;
    }

    @Override
    void collectTables(SQLContext ctx) {
        // Registers the table so that it has an alias even when none of its columns is selected.
        ctx.addTable(table);
    }

    @Override
    String generateSql(SQLContext ctx) {
        // The parentheses keep an OR inside the text from binding with the AND or OR around it.
        return "(" + sql + ")";
    }
}
