package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.DBTableInfo;

/**
 * A table set of a JChem base structure table.
 */
public class JChemBaseTableSetInfo extends AbstractJChemTableSetInfo {

    /**
     * jchemTableIndex tells which table holds the structures; DBItemsCache passes 0 for a
     * single-table set.
     */
    public JChemBaseTableSetInfo(DBTableInfo[] tableInfos, int jchemTableIndex, JChemSettings settings) {
        super(tableInfos, jchemTableIndex, settings);
    }
}
