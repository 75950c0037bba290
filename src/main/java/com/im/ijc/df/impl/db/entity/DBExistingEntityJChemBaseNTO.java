/*
 * Options for promoting an existing JChem Base table. Only tables the JChem schema reports as
 * JChem Base tables are accepted. On each table name change the matching JChemBaseTableSetInfo is
 * fetched from the schema's items cache.
 */
package com.im.ijc.df.impl.db.entity;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.chemaxon.ijc.db.dao.data.generators.DFValueGenerator;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemBaseTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.ijcs.api.ddl.JChemCols;

public final class DBExistingEntityJChemBaseNTO extends DBExistingEntityAbstractJChemNTO {

    /**
     * Null unless the current table has JChem Base table set info; the inherited derived getters
     * read it through getJChemTSI.
     */
    private AbstractJChemTableSetInfo jchemTableInfo;

    public DBExistingEntityJChemBaseNTO(DBEntitiesContainer container, String defaultName) {
        super(container, defaultName, "IJC_Default_Implementation_v1_DBEntityJChemBase");
    }

    public DFValueGenerator.Factory[] getValueGeneratorFactories() {
        return new DFValueGenerator.Factory[]{
                    getSchemaImpl().getValueGeneratorFactory("JChemBase")
                };
    }

    public boolean acceptsTable(final DBTableInfo table) {
        return getJChemSchema().isJChemBaseTable(table.getSchema(), table.getName());
    }

    @Override
    protected final void tableNameUpdated(SchemaQualifiedName tableName) {
        // Cleared first so that switching to a table with other or no table set info leaves null
        // rather than the previous table's info.
        jchemTableInfo = null;
        TableSetInfo tsi = getSchemaImpl().getDBItemsCache().getTableSetInfo(tableName);
        if ((null != tsi) && (tsi instanceof JChemBaseTableSetInfo)) {
            jchemTableInfo = (JChemBaseTableSetInfo) tsi;
        }
    }

    @Override
    public String getStructureColumnName() {
        return JChemCols.CD_STRUCTURE.name();
    }

    @Override
    protected AbstractJChemTableSetInfo getJChemTSI() {
        return jchemTableInfo;
    }
}
