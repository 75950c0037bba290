package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.DBTableInfo;

/**
 * A table set indexed by the JChem cartridge.
 */
public abstract class JChemCartridgeAbstractTableSetInfo extends AbstractJChemTableSetInfo {

    /**
     * The name of the cartridge index, held unchanged for the life of the set and shared by both
     * cartridge kinds.
     */
    private final String indexName;

    protected JChemCartridgeAbstractTableSetInfo(DBTableInfo[] tableInfos, int jchemTableIndex,
            JChemSettings settings, String indexName) {
        super(tableInfos, jchemTableIndex, settings);
        this.indexName = indexName;
    }

    /**
     * The name of the cartridge index on the structure column.
     */
    public String getIndexName() {
        return indexName;
    }
}
