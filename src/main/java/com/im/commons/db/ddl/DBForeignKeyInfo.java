/*
 * Holds one foreign key as an immutable value. The column arrays are cloned going in and coming
 * out, so neither the caller nor later readers can change them. Equality compares all eight
 * fields: names with null-tolerant Objects.equals and column arrays by content. The hash uses only
 * five of those fields.
 */
package com.im.commons.db.ddl;

import java.util.Arrays;
import java.util.Objects;

/**
 * A foreign key: the columns of the FK table that refer to the key columns of the PK table.
 */
public class DBForeignKeyInfo {

    private final String fkName;
    private final String fkSchemaName;
    private final String fkTableName;
    private final String[] fkColumnNames;
    private final String pkName;
    private final String pkSchemaName;
    private final String pkTableName;
    private final String[] pkColumnNames;

    public DBForeignKeyInfo(String fkName, String fkSchemaName, String fkTableName, String[] fkColumnNames,
            String pkName, String pkSchemaName, String pkTableName, String[] pkColumnNames) {
        this.fkName = fkName;
        this.fkSchemaName = fkSchemaName;
        this.fkTableName = fkTableName;
        // Cloning needs non-null arrays; a null column array throws NullPointerException here.
        this.fkColumnNames = fkColumnNames.clone();
        this.pkName = pkName;
        this.pkSchemaName = pkSchemaName;
        this.pkTableName = pkTableName;
        this.pkColumnNames = pkColumnNames.clone();
    }

    public String getFkName() {
        return fkName;
    }

    public String getFkSchemaName() {
        return fkSchemaName;
    }

    public String getFkTableName() {
        return fkTableName;
    }

    public String[] getFkColumnNames() {
        return fkColumnNames.clone();
    }

    /**
     * The name of the referred key (primary key or unique constraint).
     */
    public String getPkName() {
        return pkName;
    }

    public String getPkSchemaName() {
        return pkSchemaName;
    }

    public String getPkTableName() {
        return pkTableName;
    }

    public String[] getPkColumnNames() {
        return pkColumnNames.clone();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DBForeignKeyInfo)) {
            return false;
        }
        DBForeignKeyInfo o = (DBForeignKeyInfo) obj;
        // Arrays.equals compares positionally, so the same columns listed in another order make
        // two keys unequal.
        return Objects.equals(fkName, o.fkName) && Objects.equals(fkSchemaName, o.fkSchemaName)
                && Objects.equals(fkTableName, o.fkTableName) && Arrays.equals(fkColumnNames, o.fkColumnNames)
                && Objects.equals(pkName, o.pkName) && Objects.equals(pkSchemaName, o.pkSchemaName)
                && Objects.equals(pkTableName, o.pkTableName) && Arrays.equals(pkColumnNames, o.pkColumnNames);
    }

    @Override
    public int hashCode() {
        // Leaves out pkName and both column arrays. Equal objects still get equal hashes, because
        // every hashed field is also compared in equals.
        return Objects.hash(fkSchemaName, fkTableName, fkName, pkSchemaName, pkTableName);
    }

    @Override
    public String toString() {
        // Shows the tables and columns but not the key names, e.g. APP.ORDERS[CUST_ID] ->
        // APP.CUSTOMERS[ID].
        return fkSchemaName + '.' + fkTableName + Arrays.toString(fkColumnNames) + " -> "
                + pkSchemaName + '.' + pkTableName + Arrays.toString(pkColumnNames);
    }
}
