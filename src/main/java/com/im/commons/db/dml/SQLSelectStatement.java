package com.im.commons.db.dml;

import java.util.ArrayList;
import java.util.List;

/**
 * A SELECT statement built from columns, conditions and sort columns. The tables come from the
 * elements; each gets an alias (T0, T1, ...) in the order it first appears in the select list
 * and the conditions. A sort column whose table definition is not in the statement is taken from
 * the table of the same name.
 */
public class SQLSelectStatement {

    /**
     * Columns in the order they were added; this order is the order of the select list.
     */
    private final List<SQLSelectColumn> selectColumns = new ArrayList<>();
    private final SQLWhereClauseCompositeElement where = new SQLWhereClauseCompositeElement();
    private final SQLOrderByClause orderBy = new SQLOrderByClause();

    /**
     * Only code of this package can create a statement.
     */
    SQLSelectStatement() {
    }

    /**
     * Adds a column to the select list; the conditions of its join are ANDed to the WHERE clause.
     */
    public void addSelectElement(SQLSelectColumn column) {
        selectColumns.add(column);
        // NO_JOIN is compared by identity, so a column without a join must carry that very
        // constant.
        if (column.getJoin() != SQLJoin.NO_JOIN) {
            where.add(SQLElementFactory.createAndClause(column.getJoin()), SQLWhereClauseCompositeElement.Type.AND);
        }
    }

    /**
     * Adds a condition, joined to the conditions before it by the given type.
     */
    public void addWhereClauseElement(SQLWhereClauseElement element, SQLWhereClauseCompositeElement.Type type) {
        where.add(element, type);
    }

    public SQLOrderByClause getOrderByClause() {
        return orderBy;
    }

    public String generateSql() {
        // An empty select list cannot form a SELECT, so it is refused before any table is
        // registered.
        if (selectColumns.isEmpty()) {
            throw new IllegalStateException("No select columns");
        }
        SQLContext ctx = new SQLContext();
        // Tables get their aliases in the order they are registered: select list first, then
        // conditions. Freeform conditions that use T0, T1, ... depend on this order.
        for (SQLSelectColumn c : selectColumns) {
            ctx.addTable(c.getColumn().getTable());
        }
        where.collectTables(ctx);
        // Sort columns are registered last, so they cannot shift the aliases already given to the
        // select list and conditions.
        for (SortColumn s : orderBy.getColumns()) {
            ctx.addTableMatchingByName(s.getColumn().getTable());
        }
        StringBuilder sb = new StringBuilder("SELECT ");
        for (int i = 0; i < selectColumns.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(ctx.column(selectColumns.get(i).getColumn()));
        }
        sb.append(" FROM ");
        List<TableDefinition> tables = ctx.getTables();
        for (int i = 0; i < tables.size(); i++) {
            sb.append(i == 0 ? "" : ", ").append(tables.get(i).getName()).append(' ').append(ctx.alias(tables.get(i)));
        }
        // Generated only after every table is registered, because the conditions refer to the
        // aliases. No conditions, or only empty ones, give no WHERE.
        String whereSql = where.generateSql(ctx);
        if (!whereSql.isEmpty()) {
            sb.append(" WHERE ").append(whereSql);
        }
        List<SortColumn> sorts = orderBy.getColumns();
        for (int i = 0; i < sorts.size(); i++) {
            sb.append(i == 0 ? " ORDER BY " : ", ").append(ctx.column(sorts.get(i).getColumn()))
                    .append(sorts.get(i).isAscending() ? " ASC" : " DESC");
        }
        return sb.toString();
    }

    /**
     * Builds the full SQL, so this throws IllegalStateException for a statement without columns.
     */
    @Override
    public String toString() {
        return generateSql();
    }
}
