package com.im.commons.db.ddl;

import java.util.Collections;
import java.util.Map;

/**
 * A column of a database table.
 */
public class DBColInfo {

    /**
     * Whether the column is stored in the table or only computed (as the chemical terms columns
     * of a JChem table).
     */
    public enum ImplementationType {
        STANDARD_COLUMN, PSEUDO_COLUMN
    }

    private final String columnName;
    private final int jdbcType;
    private final DBDatabaseInfo.NativeType nativeType;
    private final DBDatabaseInfo.ColumnSQLType columnType;
    private final boolean nullable;
    private final String defaultValue;
    private final ImplementationType implementationType;
    private final Map<String, String> properties;

    public DBColInfo(String columnName, int jdbcType, DBDatabaseInfo.NativeType nativeType,
            boolean nullable, String defaultValue, ImplementationType implementationType,
            Map<String, String> properties) {
        this.columnName = columnName;
        this.jdbcType = jdbcType;
        this.nativeType = nativeType;
        // Derived once from the JDBC type and the native type name, so DATETIME and DATETIME2 are
        // told apart from plain TIMESTAMP. nativeType must not be null.
        this.columnType = DBDatabaseInfo.ColumnSQLType.forType(jdbcType, nativeType.getName());
        this.nullable = nullable;
        this.defaultValue = defaultValue;
        this.implementationType = implementationType;
        // A null map becomes an empty one, so getProperty gives null instead of failing; a given
        // map is kept as is, not copied.
        this.properties = properties == null ? Collections.<String, String>emptyMap() : properties;
    }

    public String getColumnName() {
        return columnName;
    }

    /**
     * The type of java.sql.Types.
     */
    public int getJdbcType() {
        return jdbcType;
    }

    public DBDatabaseInfo.ColumnSQLType getColumnType() {
        return columnType;
    }

    public DBDatabaseInfo.NativeType getNativeType() {
        return nativeType;
    }

    /**
     * The SQL type of the column as in a CREATE TABLE, e.g. VARCHAR(100).
     */
    public String getColumnDefinition() {
        return nativeType.columnDefinition();
    }

    public boolean isNullable() {
        return nullable;
    }

    /**
     * The default value as the database reports it (an SQL expression), or null.
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Oracle Text indexes do not exist on the other databases.
     */
    public boolean isOracleTextIndexPresent() {
        return false;
    }

    public ImplementationType getImplementationType() {
        return implementationType;
    }

    /**
     * An extra property of the column, e.g. "chemicalTermsFormula" of a chemical terms column.
     */
    public String getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public String toString() {
        // e.g. NAME VARCHAR(100).
        return columnName + ' ' + getColumnDefinition();
    }
}
