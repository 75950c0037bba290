package com.im.commons.db.dml;

/**
 * A column of the select list, with the join by which its table is reached.
 */
public class SQLSelectColumn {

    private final TableColumn column;
    private final SQLJoin join;

    /**
     * The join tells how the table of the column is reached; SQLJoin.NO_JOIN means directly.
     */
    public SQLSelectColumn(TableColumn column, SQLJoin join) {
        this.column = column;
        this.join = join;
    }

    public TableColumn getColumn() {
        return column;
    }

    public SQLJoin getJoin() {
        return join;
    }
}
