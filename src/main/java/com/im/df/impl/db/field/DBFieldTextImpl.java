/*
 * A single-column text data type whose Java value is a String while the column may hold either a
 * String or a byte array, depending on the column's JDBC type. getColumnClasses picks the column
 * class from that JDBC type, and the nested value handler converts in both directions according to
 * the disassembled class it was given.
 */
package com.im.df.impl.db.field;

import com.chemaxon.dif.db.api.field.DBFieldDataTypeAbstractImpl;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.columnhandling.impl.DefaultDBValueHandler;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.impl.db.DBSchemaUtilities;
import com.im.df.impl.db.convert.Convertors;

import org.openide.util.NbBundle;

public class DBFieldTextImpl extends DBFieldDataTypeAbstractImpl implements DFFieldTextCapability {

    public DBFieldTextImpl(String[] colNames) {
        super(colNames);
        // Checked only with assertions enabled; the code below relies on a first column existing.
        assert colNames.length < 2 : "Text field cannot have multiple columns";
        this.setConvertor(Convertors.TO_STRING);
    }

    public Class getFieldClass() {
        return String.class;
    }

    public Class[] getColumnClasses() {
        // The column class is derived from the JDBC type of the first column by DBSchemaUtilities,
        // so at least one column must be present.
        return new Class[]{DBSchemaUtilities.determineColumnClassForStringData(((DBFieldCapability.DBColumn) getColumns().get(0)).getJdbcType())};
    }

    protected DBValueHandler createValueHandler(String[] columnNames, int[] jdbcTypes, DBDatabaseInfo.ColumnSQLType[] sqlTypes, Class assembledValueClass, Class[] disassembledValueClasses, DBDatabaseInfo dbInfo) {
        return new StringDBValueHandler(columnNames, jdbcTypes, sqlTypes, assembledValueClass, disassembledValueClasses, dbInfo);
    }

    private static final class StringDBValueHandler extends DefaultDBValueHandler<String> {

        public StringDBValueHandler(String[] columnNames, int[] jdbcTypes, DBDatabaseInfo.ColumnSQLType[] sqlTypes, Class assembledValueClass, Class[] disassembledValueClasses, DBDatabaseInfo dbInfo) {
            super(columnNames, jdbcTypes, sqlTypes, assembledValueClass, disassembledValueClasses, dbInfo);
        }

        @Override
        public String assembleValue(Object[] v) {
            if (v.length != 1) {
                throw new IllegalArgumentException("Wrong number of values");
            }
            // A null column value passes through as null, a String is returned as is, and a byte
            // array is decoded with the platform default charset.
            Object o = v[0];
            if (o == null) {
                return null;
            }
            if (o instanceof String) {
                return (String) o;
            }
            if (o instanceof byte[]) {
                return new String((byte[]) o);
            }
            // Any other column value type is rejected with its class name in the message.
            throw new IllegalArgumentException("Wrong type of value: " + o.getClass().getName());
        }

        @Override
        public Object[] dissasembleValue(String v) {
            Object o = null;
            if (v != null) {
            	// Encodes to bytes only when the handler's first disassembled class is byte[],
            	// using the same default charset that assembleValue decodes with; a null value
            	// stays null in either case.
            	if (byte[].class == getDisassembledValuesClasses()[0]) {
                    o = v.getBytes();
                } else {                
                    o = v;
            	}
            }
            return new Object[]{o};
        }
    }

    /**
     * The display name is read from the resource bundle next to this class.
     */
    public String getDataTypeName() {
        return NbBundle.getMessage(DBFieldTextImpl.class, "DBFieldtextImpl.lbl.text");
    }
}
