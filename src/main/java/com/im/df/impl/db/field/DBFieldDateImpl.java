/*
 * Holds date-valued field data over at most one column, converting values with the DATE convertor
 * and moving them through the default value handler. isDateTime reports whether that column's SQL
 * type is one of the three date-with-time types.
 */
package com.im.df.impl.db.field;

import com.chemaxon.dif.db.api.field.DBFieldDataTypeAbstractImpl;
import com.google.common.collect.Iterables;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.columnhandling.impl.DefaultDBValueHandler;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.impl.db.convert.Convertors;

import java.util.Date;
import java.util.List;

import org.openide.util.NbBundle;

public class DBFieldDateImpl extends DBFieldDataTypeAbstractImpl implements DFFieldDateCapability {

    public DBFieldDateImpl(String colName) {
        this(new String[]{colName});
    }

    public DBFieldDateImpl(String[] colNames) {
        super(colNames);
        // Runs only with assertions enabled; an empty array also passes.
        assert colNames.length < 2 : "Date field cannot have multiple columns";
        setConvertor(Convertors.DATE);
    }

    @Override
    public Class getFieldClass() {
        return Date.class;
    }

    @Override
    protected DBValueHandler createValueHandler(String[] columnNames,
            int[] jdbcTypes,
            DBDatabaseInfo.ColumnSQLType[] sqlTypes,
            Class assembledValueClass,
            Class[] disassembledValueClasses,
            DBDatabaseInfo dbInfo) {
        return new DefaultDBValueHandler(columnNames, jdbcTypes, sqlTypes,
                assembledValueClass, disassembledValueClasses, dbInfo);
    }

    @Override
    public String getDataTypeName() {
        // The display label is read from the resource bundle by key.
        return NbBundle.getBundle(DBFieldDateImpl.class).getString("DFFieldDateImpl.lbl.date");
    }

    @Override
    public boolean isDateTime() {
        // A null or empty column list gives false. getOnlyElement throws if more than one column
        // is present, which the constructor's assert also excludes. A TIMESTAMP column gives true,
        // and any SQL type other than the three listed gives false.
        List<DBFieldCapability.DBColumn> cols = getColumns();
        if (cols != null && !cols.isEmpty()) {
            DBDatabaseInfo.ColumnSQLType sqlType = Iterables.getOnlyElement(cols).getColumnType();
            return sqlType == DBDatabaseInfo.ColumnSQLType.DATETIME || sqlType == DBDatabaseInfo.ColumnSQLType.DATETIME2 || sqlType == DBDatabaseInfo.ColumnSQLType.TIMESTAMP;
        } else {
            return false;
        }
    }
}
