package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.DBTableInfo;

/**
 * A JChem property table, which describes the JChem tables of a database schema.
 */
public class JChemPropertyTableSetInfo extends TableSetInfo {

    public JChemPropertyTableSetInfo(DBTableInfo propertyTable) {
        // The property table is the only, and so the primary, table of the set.
        super(new DBTableInfo[]{propertyTable});
    }
}
