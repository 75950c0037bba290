package com.im.commons.db.dml;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;

/**
 * A table used in a statement. Two definitions of the same table are two occurrences of it (as
 * in a self join); see SQLSelectStatement for how sort columns are matched.
 */
public class TableDefinition {

    /**
     * Definitions are never equal to each other, so two definitions of one table stay separate.
     * Compare getName() to find the same table.
     */
    private final SchemaQualifiedName name;

    public TableDefinition(SchemaQualifiedName name) {
        this.name = name;
    }

    /**
     * Takes both the schema and the name from the table info.
     */
    public TableDefinition(DBTableInfo table) {
        this(new SchemaQualifiedName(table));
    }

    public SchemaQualifiedName getName() {
        return name;
    }

    @Override
    public String toString() {
        return name.toString();
    }
}
