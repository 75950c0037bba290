package com.im.commons.db.dml;

/**
 * A column of a table used in a statement.
 */
public class TableColumn {

    private final TableDefinition table;
    private final String column;
    private final int jdbcType;

    /**
     * @param jdbcType the java.sql.Types type; Types.OTHER when only the name is used
     */
    public TableColumn(TableDefinition table, String column, int jdbcType) {
        this.table = table;
        this.column = column;
        // Only the name is needed to build SQL; the type is carried along for whoever binds or
        // reads values.
        this.jdbcType = jdbcType;
    }

    public TableDefinition getTable() {
        return table;
    }

    public String getColumn() {
        return column;
    }

    public int getJdbcType() {
        return jdbcType;
    }

    @Override
    public String toString() {
        // Shows the schema-qualified table name, not the alias a statement gives the table.
        return table + "." + column;
    }
}
