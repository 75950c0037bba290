package com.im.commons.db.dml;

/**
 * A condition of a WHERE clause.
 */
public abstract class SQLWhereClauseElement {

    /**
     * The constructor is package-private, so only this package can define kinds of conditions.
     */
    SQLWhereClauseElement() {
    }

    /**
     * Registers the tables this condition uses.
     */
    abstract void collectTables(SQLContext ctx);

    /**
     * The SQL of the condition, with the tables referred to by their aliases.
     */
    abstract String generateSql(SQLContext ctx);
}
