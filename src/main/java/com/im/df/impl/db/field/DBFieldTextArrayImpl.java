/*
 * A text-array data type that keeps a String[] value in one database column, joining the elements
 * with newline characters on write and splitting on them on read. The constructor sets the
 * TEXT_ARRAY convertor, the nested value handler does the column conversion, and a default value
 * that converts to an empty array is replaced by a null default.
 */
package com.im.df.impl.db.field;

import com.chemaxon.dif.db.api.field.DBFieldDataTypeAbstractImpl;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.columnhandling.impl.DefaultDBValueHandler;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.df.api.capabilities.DFFieldTextArrayCapability;
import com.im.df.api.support.DefaultValue;
import com.im.df.impl.db.convert.Convertors;

import org.openide.util.NbBundle;

public class DBFieldTextArrayImpl extends DBFieldDataTypeAbstractImpl implements DFFieldTextArrayCapability {

	public DBFieldTextArrayImpl(String colName) {
		this(new String[] { colName });
	}

	public DBFieldTextArrayImpl(String[] colNames) {
		super(colNames);
		// The assertion runs only with assertions enabled; otherwise a multi-column array passes
		// construction.
		assert colNames.length < 2 : "Text array field cannot have multiple columns";
		this.setConvertor(Convertors.TEXT_ARRAY);
	}

	public Class getFieldClass() {
		return String[].class;
	}

	public Class[] getColumnClasses() {
		return new Class[] { String.class };
	}

	protected DBValueHandler createValueHandler(String[] columnNames, int[] jdbcTypes, DBDatabaseInfo.ColumnSQLType[] sqlTypes, Class assembledValueClass, Class[] disassembledValueClasses,
			DBDatabaseInfo dbInfo) {
		return new StringArrayDBValueHandler(columnNames, jdbcTypes, sqlTypes, assembledValueClass, disassembledValueClasses, dbInfo);
	}

	@Override
	protected DefaultValue determineDefaultValue(String[] colDefaultValues) {
		DefaultValue dv = super.determineDefaultValue(colDefaultValues);
		Object conv = dv.getConvertedValue();
		// A converted default of length zero, for example a column default that yields {}, is
		// replaced by DefaultValue.createNull(1); any other default is returned as computed by the
		// superclass.
		if (conv != null) {
			String[] vals = (String[]) conv;
			if (vals == null || vals.length == 0) {
				return DefaultValue.createNull(1);
			}
		}
		return dv;
	}

	/** Stores the array in one column, elements separated by newlines. */
	private static final class StringArrayDBValueHandler extends DefaultDBValueHandler<String[]> {

		public StringArrayDBValueHandler(String[] columnNames, int[] jdbcTypes, DBDatabaseInfo.ColumnSQLType[] sqlTypes, Class assembledValueClass, Class[] disassembledValueClasses, DBDatabaseInfo dbInfo) {
			super(columnNames, jdbcTypes, sqlTypes, assembledValueClass, disassembledValueClasses, dbInfo);
		}

		@Override
		public String[] assembleValue(Object[] v) {
			if (v.length != 1) {
				throw new IllegalArgumentException("TextArray should use only one column");
			}
			// A null column value comes back as an empty array rather than null, so readers of
			// this field get an array for every row.
			String[] vals = split((String) v[0]);
			if (vals == null) {
				vals = new String[0];
			}
			return vals;
		}

		private String[] split(String s) {
			String[] vals = null;
			if (s != null) {
				// String.split drops trailing empty strings, so "a\nb" gives {"a","b"}, "a\n"
				// gives {"a"}, and "" gives {""}.
				vals = s.split("\\n");
			}
			return vals;
		}

		private String join(String[] vals) {
			String colVal = null;
			// A null or empty array is stored as a null column value, which assembleValue then
			// reads back as an empty array; {"a","b"} is stored as "a\nb".
			if (vals != null && vals.length > 0) {
				StringBuilder b = new StringBuilder();
				for (int i = 0; i < vals.length; i++) {
					if (i > 0) b.append("\n");
					b.append(vals[i]);
				}
				colVal = b.toString();
			}
			return colVal;
		}

		@Override
		public Object[] dissasembleValue(String[] v) {
			String colVal = join(v);
			return new Object[] { colVal };
		}
	}

    /**
     * The display name is read from the resource bundle next to this class.
     */
    public String getDataTypeName() {
        return NbBundle.getMessage(DBFieldTextArrayImpl.class, "DBFieldTextArrayImpl.lbl.textArray");
    }	
}
