package com.im.commons.db.columnhandling.impl;

import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.ddl.DBDatabaseInfo;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.StatementCreatorUtils;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.util.NumberUtils;

/**
 * A value handler whose field value is the value of its single column, converted between the
 * field class and the column class (numbers of other widths, booleans stored as numbers).
 * Subclasses override assembleValue and dissasembleValue for other mappings.
 *
 * @param <T> the class of the field values
 */
public class DefaultDBValueHandler<T> implements DBValueHandler<T> {

    private final String[] columnNames;
    private final int[] jdbcTypes;
    private final Class assembledValueClass;
    private final Class[] disassembledValueClasses;

    /**
     * @param sqlTypes the SQL types of the columns; the conversions here do not depend on them
     * @param dbInfo the database; the conversions here do not depend on it
     */
    public DefaultDBValueHandler(String[] columnNames, int[] jdbcTypes, DBDatabaseInfo.ColumnSQLType[] sqlTypes,
            Class assembledValueClass, Class[] disassembledValueClasses, DBDatabaseInfo dbInfo) {
        // Copies, so later changes to the caller's arrays do not reach the handler; the getters
        // clone again for the same reason.
        this.columnNames = columnNames.clone();
        this.jdbcTypes = jdbcTypes.clone();
        this.assembledValueClass = assembledValueClass;
        this.disassembledValueClasses = disassembledValueClasses.clone();
    }

    @Override
    public String[] getColumnNames() {
        return columnNames.clone();
    }

    @Override
    public int[] getColumnJdbcTypes() {
        return jdbcTypes.clone();
    }

    @Override
    public Class[] getDisassembledValuesClasses() {
        return disassembledValueClasses.clone();
    }

    @Override
    @SuppressWarnings("unchecked")
    public T assembleValue(Object[] columnValues) {
        // This handler maps exactly one column; a subclass with more columns overrides this
        // method.
        if (columnValues.length != 1) {
            throw new IllegalArgumentException("Expected one column value, got " + columnValues.length);
        }
        return (T) convert(columnValues[0], assembledValueClass);
    }

    @Override
    public Object[] dissasembleValue(T value) {
        // Only the first column class is used; a null value gives one null column.
        return new Object[]{convert(value, disassembledValueClasses[0])};
    }

    @Override
    public void bindVariable(PreparedStatement stmt, T value, int[] positions) throws SQLException {
        Object[] values = dissasembleValue(value);
        for (int i = 0; i < values.length; i++) {
            // With one position per value, each is used as given. Otherwise the columns take
            // consecutive parameters from positions[0], e.g. positions {3} with two values binds
            // parameters 3 and 4.
            int position = positions.length == values.length ? positions[i] : positions[0] + i;
            // Passing the JDBC type lets Spring bind a typed null when the value is null.
            StatementCreatorUtils.setParameterValue(stmt, position, jdbcTypes[i], values[i]);
        }
    }

    @Override
    public RowMapper<T> createRowMapper() {
        return (ResultSet rs, int rowNum) -> {
            Object[] values = new Object[columnNames.length];
            for (int i = 0; i < columnNames.length; i++) {
                // Columns are found by name, so the query may select them in any order and among
                // other columns. A missing name fails with an SQLException from findColumn.
                values[i] = JdbcUtils.getResultSetValue(rs, rs.findColumn(columnNames[i]),
                        disassembledValueClasses[i]);
            }
            return assembleValue(values);
        };
    }

    /**
     * The value as an instance of the class: numbers are converted to the other number classes,
     * booleans to and from numbers (non-zero is true).
     */
    @SuppressWarnings("unchecked")
    private static Object convert(Object value, Class target) {
        // A null target leaves the value unconverted.
        if (value == null || target == null || target.isInstance(value)) {
            return value;
        }
        if (value instanceof Boolean && Number.class.isAssignableFrom(target)) {
            // true becomes 1 and false 0 in the target number class, e.g. Integer 1 or Long 0.
            return NumberUtils.convertNumberToTargetClass(((Boolean) value) ? 1 : 0, target);
        }
        if (value instanceof Number && target == Boolean.class) {
            // Any number whose decimal text is not zero gives true: 2, -1 and 0.001 are true, 0
            // and 0.0 false.
            return new BigDecimal(value.toString()).signum() != 0;
        }
        if (value instanceof Number && Number.class.isAssignableFrom(target)) {
            // Spring throws when the value does not fit the target, e.g. a Long above
            // Integer.MAX_VALUE converted to Integer.
            return NumberUtils.convertNumberToTargetClass((Number) value, target);
        }
        // Any other pair, e.g. a String for a Number class, is returned unchanged.
        return value;
    }
}
