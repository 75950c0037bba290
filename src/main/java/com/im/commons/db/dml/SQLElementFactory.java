package com.im.commons.db.dml;

import com.im.commons.db.ddl.DBDatabaseInfo;

/**
 * Creates the parts of SQL statements for a database.
 */
public class SQLElementFactory {

    private final DBDatabaseInfo dbInfo;

    public SQLElementFactory(DBDatabaseInfo dbInfo) {
        this.dbInfo = dbInfo;
    }

    public DBDatabaseInfo getDBInfo() {
        return dbInfo;
    }

    public SQLSelectStatement createSelectStatement() {
        return new SQLSelectStatement();
    }

    public TableColumn createTableColumn(TableDefinition table, String column, int jdbcType) {
        return new TableColumn(table, column, jdbcType);
    }

    /**
     * A column of the select list.
     *
     * @param join the join by which the table is reached, SQLJoin.NO_JOIN when it is used directly
     */
    public SQLSelectColumn createSelectColumn(TableDefinition table, String column, int jdbcType, SQLJoin join) {
        // Pass SQLJoin.NO_JOIN rather than null when the table is used directly.
        return new SQLSelectColumn(createTableColumn(table, column, jdbcType), join);
    }

    /**
     * The comparison of a column with a statement parameter.
     */
    public SQLWhereClauseTermElement createWhereClauseTermElement(TableColumn column,
            SQLWhereClauseTermElement.SQL_OPERATORS operator) {
        return new SQLWhereClauseTermElement(column, operator);
    }

    public SQLWhereClauseFreeformElement createWhereClauseFreeformElement(TableDefinition table, String sql) {
        return new SQLWhereClauseFreeformElement(table, sql);
    }

    /**
     * The conditions of a join, ANDed.
     */
    public static SQLWhereClauseCompositeElement createAndClause(SQLJoin join) {
        SQLWhereClauseCompositeElement and = new SQLWhereClauseCompositeElement();
        // Each column pair of the path becomes one equality; NO_JOIN has no pairs and yields an
        // empty composite.
        for (TableColumn[] pair : join.getPath().getPairs()) {
            and.add(new SQLJoinCondition(pair[0], pair[1]), SQLWhereClauseCompositeElement.Type.AND);
        }
        return and;
    }
}
