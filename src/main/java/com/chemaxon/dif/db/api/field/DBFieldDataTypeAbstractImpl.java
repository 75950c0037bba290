package com.chemaxon.dif.db.api.field;

import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DefaultValue;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The data type of a field kept in database columns: it also makes the value handler that converts
 * between the field value and the column values.
 */
public abstract class DBFieldDataTypeAbstractImpl extends ColumnlessFieldDataTypeAbstractImpl {

    private static final Logger LOG = Logger.getLogger(DBFieldDataTypeAbstractImpl.class.getName());

    private final String[] colNames;

    protected DBFieldDataTypeAbstractImpl(String[] colNames) {
        // A null array becomes an empty one, so the field has no columns. The clone stops later
        // changes to the caller's array from changing this data type's column names.
        this.colNames = colNames == null ? new String[0] : colNames.clone();
    }

    /**
     * @return the columns of the field
     */
    public List<DBFieldCapability.DBColumn> getColumns() {
        // The field this data type belongs to must be a DBFieldAbstractImpl, or the cast fails.
        return ((DBFieldAbstractImpl) getField()).getColumns();
    }

    /**
     * @return the class of the value of each column; the field class by default
     */
    public Class[] getColumnClasses() {
        // Each column name gets one entry, so a data type made with no column names has no column
        // classes.
        Class[] classes = new Class[colNames.length];
        for (int i = 0; i < classes.length; i++) {
            classes[i] = getFieldClass();
        }
        return classes;
    }

    protected abstract DBValueHandler createValueHandler(String[] columnNames, int[] jdbcTypes,
            DBDatabaseInfo.ColumnSQLType[] sqlTypes, Class assembledValueClass, Class[] disassembledValueClasses,
            DBDatabaseInfo dbInfo);

    /**
     * @param colDefaultValues the default of each column as the database gives it (null for none)
     * @return the default converted by the convertor from the first column's default; no default
     * when it cannot be converted
     */
    protected DefaultValue determineDefaultValue(String[] colDefaultValues) {
        // Only the first column's default is converted, but the default keeps every column's raw
        // value. An empty array means no default, of length 0.
        String raw = colDefaultValues.length > 0 ? colDefaultValues[0] : null;
        DFDataConvertor conv = getConvertor();
        // The text NULL, in any case and with blanks around it, counts as no default, as does a
        // missing convertor.
        if (raw == null || conv == null || raw.trim().equalsIgnoreCase("NULL")) {
            return DefaultValue.createNull(colDefaultValues.length);
        }
        String text = raw.trim();
        // SQL quotes are removed and doubled quotes are undone, so 'it''s' becomes it's. The
        // length check keeps a lone quote from being cut into an invalid range.
        if (text.length() > 1 && text.startsWith("'") && text.endsWith("'")) {
            text = text.substring(1, text.length() - 1).replace("''", "'");
        }
        try {
            return new DefaultValue(colDefaultValues, conv.convert(text, conv.createOptions()));
        } catch (RuntimeException ex) {
            LOG.log(Level.FINE, "Default value not converted: " + raw, ex);
            return DefaultValue.createNull(colDefaultValues.length);
        }
    }
}
