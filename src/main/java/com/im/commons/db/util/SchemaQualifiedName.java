package com.im.commons.db.util;

import com.im.commons.db.ddl.DBTableInfo;
import java.util.Objects;

/**
 * A name of a database object (table, constraint, index) together with its database schema.
 */
public final class SchemaQualifiedName {

    /**
     * The schema may be null. Equality and hash treat null as a value of its own, and both parts
     * are compared case-sensitively.
     */
    private final String schema;
    private final String table;

    public SchemaQualifiedName(String schema, String table) {
        this.schema = schema;
        this.table = table;
    }

    public SchemaQualifiedName(DBTableInfo table) {
        this(table.getSchema(), table.getName());
    }

    public String getSchema() {
        return schema;
    }

    /**
     * The name of the object within the schema.
     */
    public String getTable() {
        return table;
    }

    /**
     * Whether this names the given object of the given schema.
     */
    public boolean equals(String schema, String table) {
        // Null-tolerant: (null, "T") matches only a name with no schema and table "T".
        return Objects.equals(this.schema, schema) && Objects.equals(this.table, table);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SchemaQualifiedName)) {
            return false;
        }
        SchemaQualifiedName other = (SchemaQualifiedName) obj;
        return equals(other.schema, other.table);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal names hash alike.
        return Objects.hash(schema, table);
    }

    /**
     * "schema.name", or the name alone when there is no schema.
     */
    @Override
    public String toString() {
        // For example "APP.ITEMS" with a schema, or "ITEMS" without one.
        return schema == null ? table : schema + '.' + table;
    }
}
