package com.im.commons.db.ddl;

/**
 * A table of a database.
 */
public class DBTableInfo {

    private final String schema;
    private final String name;

    public DBTableInfo(String schema, String name) {
        this.schema = schema;
        this.name = name;
    }

    public String getSchema() {
        return schema;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return schema == null ? name : schema + '.' + name;
    }
}
