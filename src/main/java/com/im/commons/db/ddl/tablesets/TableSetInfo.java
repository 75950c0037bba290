package com.im.commons.db.ddl.tablesets;

import com.im.commons.db.ddl.DBTableInfo;

/**
 * The tables that together hold the rows of one entity. A plain table set has one table; the
 * JChem kinds add the structure tables.
 */
public class TableSetInfo implements Cloneable {

    private DBTableInfo[] tableInfos;

    public TableSetInfo(DBTableInfo[] tableInfos) {
        // Copied in and out so that callers cannot swap the tables of a set.
        this.tableInfos = tableInfos.clone();
    }

    /**
     * The tables; the first one is the primary table.
     */
    public DBTableInfo[] getTableInfos() {
        return tableInfos.clone();
    }

    /**
     * A copy of this table set, of the same kind, with other table descriptions.
     */
    public TableSetInfo updateTableInfos(DBTableInfo[] newTableInfos) {
        try {
            // clone keeps the subclass and shares all other fields, such as the JChem settings;
            // only the tables are replaced.
            TableSetInfo copy = (TableSetInfo) clone();
            copy.tableInfos = newTableInfos.clone();
            return copy;
        } catch (CloneNotSupportedException ex) {
            // Cannot happen, as this class implements Cloneable.
            throw new AssertionError(ex);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + java.util.Arrays.toString(tableInfos);
    }
}
