package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.DBTableInfo;

/**
 * A JChem base structure table indexed by the JChem cartridge.
 */
public class JChemCartridgeJChemBaseTableSetInfo extends JChemCartridgeAbstractTableSetInfo {

    /**
     * The indexed table is itself the structure table here, so the set has no separate index
     * table.
     */
    public JChemCartridgeJChemBaseTableSetInfo(DBTableInfo[] tableInfos, int jchemTableIndex,
            JChemSettings settings, String indexName) {
        super(tableInfos, jchemTableIndex, settings, indexName);
    }
}
