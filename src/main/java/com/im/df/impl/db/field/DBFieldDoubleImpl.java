/*
 * Holds double-valued field data over at most one column. It converts with the DOUBLE convertor,
 * reports Double as its value class, and reads and writes through the default value handler built
 * from the given column metadata.
 */
package com.im.df.impl.db.field;

import com.chemaxon.dif.db.api.field.DBFieldDataTypeAbstractImpl;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.columnhandling.impl.DefaultDBValueHandler;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.impl.db.convert.Convertors;

import org.openide.util.NbBundle;

public final class DBFieldDoubleImpl extends DBFieldDataTypeAbstractImpl implements DFFieldFloatCapability {

    public DBFieldDoubleImpl(String[] colNames) {
        super(colNames);
        // Runs only with assertions enabled; an empty array passes too.
        assert colNames.length < 2 : "Double field cannot have multiple columns";
        setConvertor(Convertors.DOUBLE);
    }

    @Override
    public Class getFieldClass() {
        return Double.class;
    }

    @Override
    protected DBValueHandler createValueHandler(String[] columnNames, int[] jdbcTypes, DBDatabaseInfo.ColumnSQLType[] sqlTypes,
            Class assembledValueClass, Class[] disassembledValueClasses, DBDatabaseInfo dbInfo) {
        return new DefaultDBValueHandler(columnNames, jdbcTypes, sqlTypes, assembledValueClass, disassembledValueClasses, dbInfo);
    }

    @Override
    public String getDataTypeName() {
        // The label is read with NbBundle.getMessage by key.
        return NbBundle.getMessage(DBFieldDoubleImpl.class, "DBFieldDoubleImpl.lbl.double");
    }
}
