/*
 * Data type for a field stored in a single column holding Boolean values. It uses the boolean
 * convertor and the default value handler, and its name comes from the resource bundle.
 */
package com.im.df.impl.db.field;

import com.chemaxon.dif.db.api.field.DBFieldDataTypeAbstractImpl;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.columnhandling.impl.DefaultDBValueHandler;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.impl.db.convert.Convertors;

import org.openide.util.NbBundle;

/**
 * Boolean type implementation.
 */
public class DBFieldBooleanImpl extends DBFieldDataTypeAbstractImpl //
        implements DFFieldBooleanCapability {

    public DBFieldBooleanImpl(String[] colNames) {
        super(colNames);
        // Checked only when assertions are enabled; with them off, several columns are accepted
        // here.
        assert colNames.length < 2 : "Boolean field cannot have multiple columns";
        setConvertor(Convertors.BOOLEAN);
    }

    public Class getFieldClass() {
        return Boolean.class;
    }

    /**
     * The handler receives the column names, JDBC and SQL types and value classes unchanged.
     */
    protected DBValueHandler createValueHandler(String[] columnNames, int[] jdbcTypes, DBDatabaseInfo.ColumnSQLType[] sqlTypes, Class assembledValueClass, Class[] disassembledValueClasses, DBDatabaseInfo dbInfo) {
        return new DefaultDBValueHandler(columnNames, jdbcTypes, sqlTypes, //
                assembledValueClass, disassembledValueClasses, dbInfo);
    }

    public String getDataTypeName() {
        // The bundle key is spelled exactly as shown and must match the entry in the bundle.
        return NbBundle.getBundle(DBFieldBooleanImpl.class).getString("DFFielBooleanImpl.lbl.boolean"); // NOI18N
    }
}
