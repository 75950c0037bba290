/*
 * Options for promoting an existing JChem cartridge table of the JChem Base kind. acceptsTable
 * defers to the JChem schema. A table name change caches the matching
 * JChemCartridgeJChemBaseTableSetInfo for the inherited getters.
 */
package com.im.ijc.df.impl.db.entity;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.chemaxon.ijc.db.dao.data.generators.DFValueGenerator;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeJChemBaseTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.ijcs.api.ddl.JChemCols;

public final class DBExistingEntityJChemCartJChemBaseNTO extends DBExistingEntityAbstractJChemNTO {

    private AbstractJChemTableSetInfo jchemTableInfo;

    public DBExistingEntityJChemCartJChemBaseNTO(DBEntitiesContainer container, String defaultName) {
        super(container, defaultName, "IJC_Default_Implementation_v1_DBEntityJChemCartJChemBase");
    }

    public DFValueGenerator.Factory[] getValueGeneratorFactories() {
        // The value generator factory is the one the schema registers under "JChemBase", the same
        // as for the plain JChem Base options.
        return new DFValueGenerator.Factory[]{
                    getSchemaImpl().getValueGeneratorFactory("JChemBase")
                };
    }

    public boolean acceptsTable(final DBTableInfo table) {
        return getJChemSchema().isJChemCartJChemBaseTable(table.getSchema(), table.getName());
    }

    @Override
    protected void tableNameUpdated(SchemaQualifiedName tableName) {
        // Reset before the lookup so a null name, a missing cache entry or another table set type
        // all leave null, which the status check reports as a missing property table.
        jchemTableInfo = null;
        if (tableName != null) {
            TableSetInfo tsi = getSchemaImpl().getDBItemsCache().getTableSetInfo(tableName);
            if ((null != tsi) && (tsi instanceof JChemCartridgeJChemBaseTableSetInfo)) {
                jchemTableInfo = (JChemCartridgeJChemBaseTableSetInfo) tsi;
            }
        }
    }

    @Override
    public String getStructureColumnName() {
        return JChemCols.CD_STRUCTURE.name();
    }

    @Override
    protected AbstractJChemTableSetInfo getJChemTSI() {
        return this.jchemTableInfo;
    }
}
