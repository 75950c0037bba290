/*
 * Pairs a column with its direction; the statement writes ASC when ascending is true and DESC
 * otherwise.
 */
package com.im.commons.db.dml;

/**
 * A column of an ORDER BY clause.
 */
public class SortColumn {

    private final TableColumn column;
    private final boolean ascending;

    public SortColumn(TableColumn column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public TableColumn getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }
}
