/*
 * Holds whole-number field data over at most one column. At construction it chooses between
 * Integer and Long from an extra attribute, and that choice fixes the convertor and getFieldClass.
 * Both branches of createValueHandler build the same default handler, so the assembled class
 * passed in is what differs.
 */
package com.im.df.impl.db.field;

import com.chemaxon.dif.db.api.field.DBFieldDataTypeAbstractImpl;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.columnhandling.impl.DefaultDBValueHandler;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.impl.db.convert.Convertors;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.util.List;

import org.openide.util.NbBundle;

public class DBFieldIntegerImpl extends DBFieldDataTypeAbstractImpl implements DFFieldIntegerCapability {

    /**
     * Fixed at construction: true only when an attribute named PROP_LONG_NEEDED has a value that
     * parses to true.
     */
    private final boolean longNeeded;
    static final String PROP_LONG_NEEDED = "prop_long_needed";

    public DBFieldIntegerImpl(String colName) {
        // Passes no attributes, so a field built this way is always Integer-valued.
        this(new String[]{colName}, null);
    }
    
    public DBFieldIntegerImpl(String[] colNames, List<PropInfo> xAttrs) {
        super(colNames);
        assert colNames.length < 2 : "Integer field cannot have multiple columns";
        boolean longNeeded = false;
        if (xAttrs != null) {
            // Every attribute is scanned. Among duplicates, any value that parses to true wins,
            // and a later "false" never resets it. For example, values "FALSE" then "True" give a
            // Long field, because parseBoolean ignores case.
            for (PropInfo pi : xAttrs) {
                if (pi.getName().equals(PROP_LONG_NEEDED)) {
                    if (Boolean.parseBoolean(pi.getValue())) {
                        longNeeded = true;
                    }
                }
            }
        }
        this.longNeeded = longNeeded;
        // Picks LONG or INTEGER to match the class that getFieldClass reports.
        if (longNeeded) {
            setConvertor(Convertors.LONG);
        } else {
            setConvertor(Convertors.INTEGER);
        }
    }

    @Override
    public Class getFieldClass() {
        if(longNeeded) {
            return Long.class;
        } else {
            return Integer.class;
        }
    }
    
    @Override
    protected DBValueHandler createValueHandler(String[] columnNames, int[] jdbcTypes,
            DBDatabaseInfo.ColumnSQLType[] sqlTypes, Class assembledValueClass,
            Class[] disassembledValueClasses, DBDatabaseInfo dbInfo) {
        // Both branches build an identical handler; the Long or Integer distinction arrives only
        // through assembledValueClass.
        if(longNeeded) {
            return new DefaultDBValueHandler(columnNames, jdbcTypes, sqlTypes, assembledValueClass,
                disassembledValueClasses, dbInfo);
        } else {
            return new DefaultDBValueHandler(columnNames, jdbcTypes, sqlTypes, assembledValueClass, 
                disassembledValueClasses, dbInfo);
        }
    }
    
    @Override
    public String getDataTypeName() {
        return NbBundle.getBundle(DBFieldIntegerImpl.class).getString("DBFieldIntegerImpl.lbl.integer");
    }
}
