package com.chemaxon.dif.db.api.field;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.im.commons.db.columnhandling.DBValueHandler;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.PropInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A field kept in columns of one table of the entity's table set.
 */
public abstract class DBFieldAbstractImpl extends FieldAbstract implements DBFieldCapability {

    private String[] colNames;
    private int tableIndex;
    private List<DBFieldCapability.DBColumn> columns;
    private DBValueHandler valueHandler;
    private String[] ascSortColumns;
    private String[] descSortColumns;
    private boolean[] ascSortDirections;
    private boolean[] descSortDirections;

    protected DBFieldAbstractImpl(String id, String name, String description) {
        super(id, name, description);
    }

    /**
     * Sets the entity, type and columns and creates the data type of the field.
     */
    protected void init(DFEntity entity, String type, String[] colNames, int tableIndex, List<PropInfo> xAttrs) {
        // Copied, so later changes to the caller's array do not change the field's columns.
        this.colNames = colNames.clone();
        this.tableIndex = tableIndex;
        initField(entity, type, createFieldType(type, entity, colNames, xAttrs), xAttrs);
    }

    protected abstract DBFieldDataTypeAbstractImpl createFieldType(String type, DFEntity entity, String[] colNames,
            List<PropInfo> xAttrs);

    @Override
    protected DBFieldDataTypeAbstractImpl getDataType() {
        return (DBFieldDataTypeAbstractImpl) super.getDataType();
    }

    public DBEntityAbstractImpl getEntityImpl() {
        return (DBEntityAbstractImpl) getEntity();
    }

    public int getTableIndex() {
        return tableIndex;
    }

    public Class[] getColumnClasses() {
        return getDataType().getColumnClasses();
    }

    @Override
    public DBTableInfo getTableInfo() {
        // tableIndex picks a table in the entity's table set and must lie within getTableInfos(),
        // or this throws.
        return getEntityImpl().getTableInfos()[tableIndex];
    }

    @Override
    public String getTable() {
        return getTableInfo().getName();
    }

    /**
     * @return the columns of the field, described by the columns of the table
     */
    @Override
    public synchronized List<DBFieldCapability.DBColumn> getColumns() {
        // Built once and cached until initTypeDB or handleUpdateColInfo clears it. The method is
        // synchronized so concurrent callers share one list.
        if (columns == null) {
            List<DBFieldCapability.DBColumn> cols = new ArrayList<>();
            DBTableInfo table = getTableInfo();
            for (String c : colNames) {
                // A column missing from the table still gets an entry, with null info and
                // therefore type Types.OTHER.
                cols.add(new DBColumnImpl(c, table.getColumn(c)));
            }
            // Unmodifiable, because the same list is handed to every caller.
            columns = Collections.unmodifiableList(cols);
        }
        return columns;
    }

    /**
     * @return the column of the table for the i-th column of the field, null when missing
     */
    protected DBColInfo findDBColInfo(int i) {
        return getTableInfo().getColumn(colNames[i]);
    }

    @Override
    public synchronized DBValueHandler getValueHandler() {
        if (valueHandler == null) {
            // The types come from the cached columns, so a missing column gives Types.OTHER and a
            // null SQL type.
            List<DBFieldCapability.DBColumn> cols = getColumns();
            int[] jdbcTypes = new int[cols.size()];
            DBDatabaseInfo.ColumnSQLType[] sqlTypes = new DBDatabaseInfo.ColumnSQLType[cols.size()];
            for (int i = 0; i < cols.size(); i++) {
                jdbcTypes[i] = cols.get(i).getJdbcType();
                sqlTypes[i] = cols.get(i).getColumnType();
            }
            // The handler gets its own copy of the column names.
            valueHandler = getDataType().createValueHandler(colNames.clone(), jdbcTypes, sqlTypes, getFieldClass(),
                    getColumnClasses(), getSchemaImpl().getDBInfo());
        }
        return valueHandler;
    }

    /**
     * Sets the columns used to sort by the field instead of its own columns.
     *
     * @param ascDirections for each ascending sort column true to sort it ascending; null for all
     * @param descDirections for each descending sort column true to sort it ascending; null for none
     */
    public void setSortColumns(String[] ascColumns, String[] descColumns, boolean[] ascDirections,
            boolean[] descDirections) {
        // The arrays are stored as given, while the getters hand out copies.
        this.ascSortColumns = ascColumns;
        this.descSortColumns = descColumns;
        this.ascSortDirections = ascDirections;
        this.descSortDirections = descDirections;
    }

    @Override
    public String[] getSortColumnNames(boolean ascending) {
        String[] cols = ascending ? ascSortColumns : descSortColumns;
        // Without sort columns for the direction, the field's own columns are used. Each call
        // returns a fresh copy.
        return cols == null ? colNames.clone() : cols.clone();
    }

    @Override
    public boolean[] getSortColumnsAscDesc(boolean ascending) {
        boolean[] dirs = ascending ? ascSortDirections : descSortDirections;
        if (dirs != null) {
            return dirs.clone();
        }
        // Without directions, every column sorts the asked way: two columns sorted descending give
        // [false, false].
        boolean[] result = new boolean[getSortColumnNames(ascending).length];
        Arrays.fill(result, ascending);
        return result;
    }

    /**
     * Reads the columns from the table again and takes the default value from their defaults.
     */
    public void initTypeDB(DFEnvironmentRW env) {
        // The caches are cleared under the lock, so the next getColumns or getValueHandler call
        // rebuilds them from the current table.
        synchronized (this) {
            columns = null;
            valueHandler = null;
        }
        String[] defaults = new String[colNames.length];
        for (int i = 0; i < colNames.length; i++) {
            DBColInfo ci = findDBColInfo(i);
            // A column missing from the table contributes a null default.
            defaults[i] = ci == null ? null : ci.getDefaultValue();
        }
        // One default per column, in column order, feeds the field's single default value.
        getDataType().setDefaultValue(getDataType().determineDefaultValue(defaults));
    }

    /**
     * Makes the value properties read-only when the table of the field cannot be written.
     */
    public void initDataEdit(DFEnvironmentRW env) {
        // Only a read-only table changes anything here; otherwise the current settings are kept.
        if (getTableInfo().isReadOnly()) {
            setPropertyEditable("required", false, env);
            setPropertyEditable("defaultValue", false, env);
        }
    }

    /**
     * Called when a column of the field changed in the table.
     */
    public void handleUpdateColInfo(int colIndex, DBColInfo old, DBColInfo nue) {
        // The caches are cleared under the lock, and the event is fired after the lock is
        // released.
        synchronized (this) {
            columns = null;
            valueHandler = null;
        }
        firePropertyChange("columns", old, nue);
    }

    /**
     * Adds the operations that remove the field (and its columns when asked).
     */
    public void removeField(List<OperationDefinition> ops, boolean deleteDatabaseArtifacts) {
        // The column drops are added to the list before the delete of the field.
        if (deleteDatabaseArtifacts) {
            DBTableInfo table = getTableInfo();
            for (String c : colNames) {
                ops.add(OperationDefinitionFactory.dropColumn(table.getSchema(), table.getName(), c));
            }
        }
        // The field's current definition goes with the delete operation.
        ops.add(OperationDefinitionFactory.deleteField(getSchema().getId(), getEntity().getId(), getXmlBean()));
    }

    @Override
    protected List<String> getColumnNamesForXml() {
        // A mutable copy, so changes to it leave the field's columns alone.
        return new ArrayList<>(Arrays.asList(colNames));
    }

    @Override
    protected int getTableIndexForXml() {
        return tableIndex;
    }
}
