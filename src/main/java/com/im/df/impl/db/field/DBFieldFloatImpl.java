/*
 * Holds float-valued field data over at most one column, using the FLOAT convertor, Float as its
 * value class and the default value handler. A no-argument constructor builds an instance with no
 * columns.
 */
package com.im.df.impl.db.field;

import com.chemaxon.dif.db.api.field.DBFieldDataTypeAbstractImpl;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.columnhandling.impl.DefaultDBValueHandler;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.impl.db.convert.Convertors;

import org.openide.util.NbBundle;

public class DBFieldFloatImpl extends DBFieldDataTypeAbstractImpl
            implements DFFieldFloatCapability {


    public DBFieldFloatImpl(String[] colNames) {
        super(colNames);
        assert colNames.length < 2 : "Float field cannot have multiple columns";
        setConvertor(Convertors.FLOAT);
    }
    
    /**
     * Builds the field over an empty column array. There is no column-count assert here, but the
     * FLOAT convertor is still set, so both constructors convert the same way.
     */
    public DBFieldFloatImpl() {
        super(new String[0]);
        setConvertor(Convertors.FLOAT);
    }

    @Override
    public Class getFieldClass() {
        return Float.class;
    }


    @Override
    protected DBValueHandler createValueHandler(String[] columnNames, int[] jdbcTypes,
            DBDatabaseInfo.ColumnSQLType[] sqlTypes, Class assembledValueClass,
            Class[] disassembledValueClasses, DBDatabaseInfo dbInfo) {
        // Uses the default handler with no float-specific assembly; the assembled class passed in
        // decides the value type.
        return new DefaultDBValueHandler(columnNames, jdbcTypes, sqlTypes, assembledValueClass,
                disassembledValueClasses, dbInfo);
    }

    @Override
    public String getDataTypeName() {
        return NbBundle.getBundle(DBFieldFloatImpl.class).getString("DBFieldFloatImpl.lbl.float");
    }
}
