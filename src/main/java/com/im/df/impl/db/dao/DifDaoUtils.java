package com.im.df.impl.db.dao;

import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.dml.TableDefinition;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.util.DIFUtilities;
import java.util.Collections;
import java.util.List;

/**
 * The database columns and tables of fields and entities.
 */
public final class DifDaoUtils {

    private DifDaoUtils() {
    }

    /**
     * @return the columns of the field; none for a field without columns
     */
    public static List<? extends DBFieldCapability.DBColumn> columnsForField(DFField field) {
        DBFieldCapability cap = DIFUtilities.findCapability(field, DBFieldCapability.class);
        // An empty list rather than null, so callers can loop without checks.
        return cap == null ? Collections.<DBFieldCapability.DBColumn>emptyList() : cap.getColumns();
    }

    /**
     * Names are in column order, the order used for bind positions; the array is empty for a field
     * without columns.
     */
    public static String[] columnNamesForField(DFField field) {
        List<? extends DBFieldCapability.DBColumn> cols = columnsForField(field);
        String[] names = new String[cols.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = cols.get(i).getColumnName();
        }
        return names;
    }

    /**
     * @return the java.sql.Types type of each column of the field
     */
    public static int[] jdbcTypesForField(DFField field) {
        List<? extends DBFieldCapability.DBColumn> cols = columnsForField(field);
        int[] types = new int[cols.size()];
        for (int i = 0; i < types.length; i++) {
            types[i] = cols.get(i).getJdbcType();
        }
        return types;
    }

    /**
     * @return the table of the columns of the field, null for a field without columns
     */
    public static DBTableInfo tableForField(DFField field) {
        DBFieldCapability cap = DIFUtilities.findCapability(field, DBFieldCapability.class);
        return cap == null ? null : cap.getTableInfo();
    }

    /**
     * @return the table of the index in the table set of the entity
     */
    public static DBTableInfo tableForEntity(DFEntity entity, int tableIndex) {
        // Precondition: the entity has a database capability and the index lies within its tables.
        DBEntityCapability cap = DIFUtilities.findCapability(entity, DBEntityCapability.class);
        return cap.getTableInfos()[tableIndex];
    }

    /**
     * @param mainTableOnly true to match only the first table of each entity, false for any of its
     * tables
     * @return the entity kept in the table (names compared ignoring case), or null
     */
    public static DFEntity entityForTable(DBSchemaImpl schema, TableDefinition table, boolean mainTableOnly) {
        SchemaQualifiedName name = table.getName();
        for (DFEntity entity : schema.getEntities().getItems()) {
            DBEntityCapability cap = DIFUtilities.findCapability(entity, DBEntityCapability.class);
            DBTableInfo[] tables = cap == null ? null : cap.getTableInfos();
            // Entities without a database capability or without tables are skipped.
            if (tables == null) {
                continue;
            }
            // min(1, length) checks only index 0 when mainTableOnly is set, and nothing when there
            // are no tables.
            for (int i = 0; i < (mainTableOnly ? Math.min(1, tables.length) : tables.length); i++) {
                // A missing schema on either side matches any schema. The first matching entity
                // wins.
                if (tables[i].getName().equalsIgnoreCase(name.getTable())
                        && (name.getSchema() == null || tables[i].getSchema() == null
                        || tables[i].getSchema().equalsIgnoreCase(name.getSchema()))) {
                    return entity;
                }
            }
        }
        return null;
    }
}
