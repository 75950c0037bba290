package com.im.df.api.capabilities;

import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.df.api.ddl.DFCapability;
import java.util.List;

/**
 * A field whose values are kept in columns of a database table.
 */
public interface DBFieldCapability extends DFCapability {

    /**
     * @return the columns of the field, in the order of the value handler
     */
    List<DBColumn> getColumns();

    /**
     * @return the table that holds the columns
     */
    DBTableInfo getTableInfo();

    /**
     * @return the name of the table that holds the columns, without the database schema
     */
    String getTable();

    /**
     * @return converts between the field value and the column values
     */
    DBValueHandler getValueHandler();

    /**
     * @param ascending the sort requested on the field
     * @return the columns to sort by
     */
    String[] getSortColumnNames(boolean ascending);

    /**
     * @param ascending the sort requested on the field
     * @return for each column of {@link #getSortColumnNames(boolean)}, true to sort it ascending
     */
    boolean[] getSortColumnsAscDesc(boolean ascending);

    /**
     * A column of the field.
     */
    interface DBColumn {

        /**
         * The name of the column in the table that getTable names; getColumns lists the columns in
         * the order the value handler uses.
         */
        String getColumnName();

        /**
         * @return the {@link java.sql.Types} constant
         */
        int getJdbcType();

        /**
         * The SQL type of the column as DBDatabaseInfo classifies it; getJdbcType gives the
         * java.sql.Types code.
         */
        DBDatabaseInfo.ColumnSQLType getColumnType();

        /**
         * @return the name of the type as the database names it
         */
        String getNativeType();

        /**
         * @return the length, null when the type has none
         */
        Integer getLength();

        /**
         * @return the scale, null when the type has none
         */
        Integer getScale();
    }
}
