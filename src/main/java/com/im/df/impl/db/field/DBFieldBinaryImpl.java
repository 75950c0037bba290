/*
 * Data type for a field stored in a single binary column, holding byte arrays. The constructor
 * sets the binary convertor and init adds a MIME type capability for the field. Values are read
 * and written through the default value handler.
 */
package com.im.df.impl.db.field;

import com.chemaxon.dif.db.api.field.DBFieldDataTypeAbstractImpl;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.columnhandling.impl.DefaultDBValueHandler;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.df.api.capabilities.DFFieldBinaryCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.impl.db.convert.Convertors;

import org.openide.util.NbBundle;

/**
 * Implementation of binary type.
 */
public class DBFieldBinaryImpl extends DBFieldDataTypeAbstractImpl //
        implements DFFieldBinaryCapability {

    public DBFieldBinaryImpl(String[] colNames) {
        super(colNames);
        // The check runs only with assertions enabled, and an empty array also passes it.
        assert colNames.length < 2 : "Binary field cannot have multiple columns";
        setConvertor(Convertors.BINARY);
    }

    @Override
    public void init(DFField.Required required, DFField.Required[] validRequiredValues, Object generator) {
        // The MIME type capability is added only after the superclass init has run.
        super.init(required, validRequiredValues, generator);
        addCapability(new DFFieldMimeTypeCapabilityImpl(getField(), false));
    }

    public Class getFieldClass() {
        return byte[].class;
    }

    /**
     * The handler receives the column names, JDBC and SQL types and value classes unchanged.
     */
    protected DBValueHandler createValueHandler(String[] columnNames, int[] jdbcTypes, DBDatabaseInfo.ColumnSQLType[] sqlTypes, Class assembledValueClass, Class[] disassembledValueClasses, DBDatabaseInfo dbInfo) {
        return new DefaultDBValueHandler(columnNames, jdbcTypes, sqlTypes, assembledValueClass, //
                disassembledValueClasses, dbInfo);
    }

    public String getDataTypeName() {
        return NbBundle.getBundle(DBFieldBinaryImpl.class).getString("DBFieldBinaryImpl.lbl.binary"); // NOI18N
    }
}
