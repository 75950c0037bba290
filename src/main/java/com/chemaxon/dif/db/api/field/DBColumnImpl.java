package com.chemaxon.dif.db.api.field;

import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.support.PropertiesEditingConfigurable;
import java.sql.Types;
import java.util.HashSet;
import java.util.Set;

/**
 * A column of a field, described by the column of the table (when the table has it).
 */
public class DBColumnImpl implements DBFieldCapability.DBColumn, PropertiesEditingConfigurable.Extra {

    private final String columnName;
    private final DBColInfo colInfo;
    private boolean canDrop = true;
    private final Set<String> readOnlyProperties = new HashSet<>();

    /**
     * @param colInfo the column of the table, null when the table has no such column
     */
    public DBColumnImpl(String columnName, DBColInfo colInfo) {
        this.columnName = columnName;
        this.colInfo = colInfo;
    }

    @Override
    public String getColumnName() {
        return columnName;
    }

    /**
     * @return the type of the column, Types.OTHER when the table has no such column
     */
    @Override
    public int getJdbcType() {
        return colInfo == null ? Types.OTHER : colInfo.getJdbcType();
    }

    @Override
    public DBDatabaseInfo.ColumnSQLType getColumnType() {
        return colInfo == null ? null : colInfo.getColumnType();
    }

    @Override
    public String getNativeType() {
        return colInfo == null ? null : colInfo.getNativeType().getName();
    }

    @Override
    public Integer getLength() {
        return colInfo == null ? null : colInfo.getNativeType().getLength();
    }

    @Override
    public Integer getScale() {
        return colInfo == null ? null : colInfo.getNativeType().getScale();
    }

    public void setCanDrop(boolean canDrop) {
        this.canDrop = canDrop;
    }

    @Override
    public boolean isPropertyEditable(String property) {
        return !readOnlyProperties.contains(property);
    }

    @Override
    public void setPropertyEditable(String property, boolean editable, DFEnvironmentRW env) {
        if (editable) {
            readOnlyProperties.remove(property);
        } else {
            readOnlyProperties.add(property);
        }
    }
}
