package com.im.commons.db.ddl;

/**
 * A unique constraint (or the primary key) of a table.
 */
public class DBConstraintInfo {

    private final String constraintName;
    private final String[] columns;

    public DBConstraintInfo(String constraintName, String[] columns) {
        this.constraintName = constraintName;
        // Copied on the way in and out, so the column order cannot change after construction.
        this.columns = columns.clone();
    }

    public String getConstraintName() {
        return constraintName;
    }

    /**
     * The columns in the order of the constraint.
     */
    public String[] getColumns() {
        return columns.clone();
    }
}
