package com.im.commons.db.ddl;

import java.util.Collections;
import java.util.List;

/**
 * A table of a database.
 */
public class DBTableInfo {

    /**
     * The kind of the table.
     */
    public enum Type {
        TABLE, VIEW, INLINE_VIEW
    }

    private final String schema;
    private final String name;
    private final Type type;
    private final String sql;
    private final List<DBColInfo> columns;
    private final List<String> primaryKeyColumns;
    private final List<DBConstraintInfo> uniqueConstraints;
    private final List<DBIndexInfo> indexInfo;
    private final List<DBForeignKeyInfo> importedFKInfo;
    private final List<DBForeignKeyInfo> exportedFKInfo;

    public DBTableInfo(String schema, String name) {
        // A table without columns, keys, constraints, indexes or foreign keys.
        this(schema, name, Type.TABLE, null, Collections.<DBColInfo>emptyList(), Collections.<String>emptyList(),
                Collections.<DBConstraintInfo>emptyList(), Collections.<DBIndexInfo>emptyList(),
                Collections.<DBForeignKeyInfo>emptyList(), Collections.<DBForeignKeyInfo>emptyList());
    }

    /**
     * @param sql the select of an inline view, null for the other types
     */
    public DBTableInfo(String schema, String name, Type type, String sql, List<DBColInfo> columns,
            List<String> primaryKeyColumns, List<DBConstraintInfo> uniqueConstraints, List<DBIndexInfo> indexInfo,
            List<DBForeignKeyInfo> importedFKInfo, List<DBForeignKeyInfo> exportedFKInfo) {
        this.schema = schema;
        this.name = name;
        this.type = type;
        this.sql = sql;
        // List.copyOf gives unmodifiable copies, so the getters hand out the lists directly; a
        // null list or null element throws NullPointerException.
        this.columns = List.copyOf(columns);
        this.primaryKeyColumns = List.copyOf(primaryKeyColumns);
        this.uniqueConstraints = List.copyOf(uniqueConstraints);
        this.indexInfo = List.copyOf(indexInfo);
        this.importedFKInfo = List.copyOf(importedFKInfo);
        this.exportedFKInfo = List.copyOf(exportedFKInfo);
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    public Type getType() {
        return type;
    }

    /**
     * Views and inline views cannot be written.
     */
    public boolean isReadOnly() {
        // Only the TABLE type is writable.
        return type != Type.TABLE;
    }

    /**
     * The select of an inline view; null for tables and views.
     */
    public String getSQL() {
        return sql;
    }

    public List<DBColInfo> getColumns() {
        return columns;
    }

    /**
     * The column of the given name, matched without regard to case; null when there is none.
     */
    public DBColInfo getColumn(String columnName) {
        // An exact match is looked for first, so it wins over another column differing only in
        // case.
        for (DBColInfo col : columns) {
            if (col.getColumnName().equals(columnName)) {
                return col;
            }
        }
        for (DBColInfo col : columns) {
            if (col.getColumnName().equalsIgnoreCase(columnName)) {
                return col;
            }
        }
        return null;
    }

    /**
     * The primary key columns in key order; empty when the table has no primary key.
     */
    public List<String> getPrimaryKeyColumns() {
        return primaryKeyColumns;
    }

    /**
     * The unique constraints, without the primary key.
     */
    public List<DBConstraintInfo> getUniqueConstraints() {
        return uniqueConstraints;
    }

    public List<DBIndexInfo> getIndexInfo() {
        return indexInfo;
    }

    /**
     * The foreign keys of this table.
     */
    public List<DBForeignKeyInfo> getImportedFKInfo() {
        return importedFKInfo;
    }

    /**
     * The foreign keys of other tables that refer to this table.
     */
    public List<DBForeignKeyInfo> getExportedFKInfo() {
        return exportedFKInfo;
    }

    /**
     * The name qualified by the schema, as used in SQL.
     */
    public String schemaPlusTable() {
        // Same as toString.
        return toString();
    }

    @Override
    public String toString() {
        // Without a schema only the bare name is given, e.g. "T" rather than "S.T".
        return schema == null ? name : schema + '.' + name;
    }
}
