/*
 * Immutable description of one table index: its schema, name, whether it is unique, and its column
 * names.
 */
package com.im.commons.db.ddl;

/**
 * An index of a table.
 */
public class DBIndexInfo {

    private final String schemaName;
    private final String indexName;
    private final boolean unique;
    private final String[] columns;

    public DBIndexInfo(String schemaName, String indexName, boolean unique, String[] columns) {
        this.schemaName = schemaName;
        this.indexName = indexName;
        this.unique = unique;
        // The array is cloned so that later changes to the caller's array do not alter this index.
        this.columns = columns.clone();
    }

    public String getSchemaName() {
        return schemaName;
    }

    public String getIndexName() {
        return indexName;
    }

    public boolean isUnique() {
        return unique;
    }

    public String[] getColumns() {
        // Returns a clone, so callers cannot change the stored column list.
        return columns.clone();
    }
}
