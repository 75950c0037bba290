package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;

/**
 * A standard table with a structure column indexed by the JChem cartridge, together with the
 * index table of the cartridge.
 */
public class JChemCartridgeStandardTableSetInfo extends JChemCartridgeAbstractTableSetInfo {

    /**
     * As built by DBItemsCache, this names the table also found at index 1 of getTableInfos.
     */
    private final SchemaQualifiedName indexTableName;

    public JChemCartridgeStandardTableSetInfo(DBTableInfo[] tableInfos, int jchemTableIndex,
            JChemSettings settings, String indexName, SchemaQualifiedName indexTableName) {
        super(tableInfos, jchemTableIndex, settings, indexName);
        this.indexTableName = indexTableName;
    }

    /**
     * The names of the tables of this set, in the order of getTableInfos().
     */
    public SchemaQualifiedName[] getTableNames() {
        // New names are built on each call from a copy of the tables, so the returned array can be
        // changed freely.
        DBTableInfo[] infos = getTableInfos();
        SchemaQualifiedName[] names = new SchemaQualifiedName[infos.length];
        for (int i = 0; i < infos.length; i++) {
            names[i] = new SchemaQualifiedName(infos[i]);
        }
        return names;
    }

    public SchemaQualifiedName getIndexTableName() {
        return indexTableName;
    }
}
