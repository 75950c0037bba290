/*
 * Collects the sort columns of a select's ORDER BY in the order they are added.
 */
package com.im.commons.db.dml;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The ORDER BY clause of a select.
 */
public class SQLOrderByClause {

    private final List<SortColumn> columns = new ArrayList<>();

    /**
     * Each call appends, and duplicates are kept.
     */
    public void addColumns(SortColumn... sortColumns) {
        columns.addAll(Arrays.asList(sortColumns));
    }

    List<SortColumn> getColumns() {
        return columns;
    }
}
