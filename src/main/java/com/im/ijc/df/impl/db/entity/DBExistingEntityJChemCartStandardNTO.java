/*
 * Options for an existing JChem cartridge standard table used as an entity. When the table name
 * changes, the cached table-set info for that name is looked up and kept only if it is a cartridge
 * standard table set. The structure column and JChem table-set accessors both read from that kept
 * info.
 */
package com.im.ijc.df.impl.db.entity;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeStandardTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;

public final class DBExistingEntityJChemCartStandardNTO extends DBExistingEntityAbstractJChemNTO {

    private AbstractJChemTableSetInfo jchemTableInfo;

    public DBExistingEntityJChemCartStandardNTO(final DBEntitiesContainer container, final String defaultName) {
        super(container, defaultName, "IJC_Default_Implementation_v1_DBEntityJChemCartStandard");
    }

    public boolean acceptsTable(final DBTableInfo table) {
        return getJChemSchema().isJChemCartStandardTable(table.getSchema(), table.getName());
    }

    @Override
    protected void tableNameUpdated(final SchemaQualifiedName tableName) {
        // Cleared first so that a null name, or a name that no longer resolves to a matching table
        // set, leaves no stale info behind.
        jchemTableInfo = null;
        if (tableName != null) {
            final TableSetInfo tsi = getSchemaImpl().getDBItemsCache().getTableSetInfo(tableName);
            if (tsi != null && (tsi instanceof JChemCartridgeStandardTableSetInfo)) {
                jchemTableInfo = (JChemCartridgeStandardTableSetInfo) tsi;
            }
        }
    }

    @Override
    public String getStructureColumnName() {
        // Returns null until a matching cartridge standard table set has been found.
        return (jchemTableInfo == null) ? null : jchemTableInfo.getStructureColumnName();
    }

    @Override
    protected AbstractJChemTableSetInfo getJChemTSI() {
        return jchemTableInfo;
    }
}
