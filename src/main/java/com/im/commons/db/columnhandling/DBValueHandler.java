package com.im.commons.db.columnhandling;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import org.springframework.jdbc.core.RowMapper;

/**
 * Converts the values of a field to the values of its database columns and back, binds them to
 * statements and reads them from result sets.
 *
 * @param <T> the class of the field values
 */
public interface DBValueHandler<T> {

    /**
     * The column names, in the order that every other array here follows. The JDBC types, the
     * column classes, the values of assembleValue and dissasembleValue and the positions of
     * bindVariable all line up index by index with these names.
     */
    String[] getColumnNames();

    /**
     * The java.sql.Types type of each column.
     */
    int[] getColumnJdbcTypes();

    /**
     * The class of the value of each column.
     */
    Class[] getDisassembledValuesClasses();

    /**
     * The field value from the values of its columns.
     */
    T assembleValue(Object[] columnValues);

    /**
     * The values of the columns for a field value; null columns for a null value.
     */
    Object[] dissasembleValue(T value);

    /**
     * Binds a field value to a statement.
     *
     * @param positions the parameter index of each column, or only the index of the first column
     *        when the columns take consecutive parameters
     */
    void bindVariable(PreparedStatement stmt, T value, int[] positions) throws SQLException;

    /**
     * A row mapper that reads the columns by name and gives the field value.
     */
    RowMapper<T> createRowMapper();
}
