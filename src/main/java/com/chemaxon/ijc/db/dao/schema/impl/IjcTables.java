/*
 * Declares every metadata table once, as ordered column-to-type maps and primary-key lists filled
 * in the static block, and builds CREATE TABLE statements from them. The order of the table(...)
 * calls is the creation order that names() returns, which the DAOs follow when creating and
 * reverse when dropping. Primary-key columns are made NOT NULL and named in a trailing PRIMARY KEY
 * clause; a table given an empty key list gets neither.
 */
package com.chemaxon.ijc.db.dao.schema.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The metadata tables (notes/metadata-layout.md): their columns, keys and CREATE statements.
 */
final class IjcTables {

    static final String SCHEMA_VERSION = "IJC_SCHEMA_VERSION";
    static final String AUTHORITIES = "IJC_AUTHORITIES";
    static final String SECURITY = "IJC_SECURITY";
    static final String SECURITY_USERS = "IJC_SECURITY_USERS";
    static final String SECURITY_AUTHORITIES = "IJC_SECURITY_AUTHORITIES";
    static final String USER = "IJC_USER";
    static final String ITEM_INVENTORY = "IJC_ITEM_INVENTORY";
    static final String LOG = "IJC_LOG";
    static final String SCHEMA = "IJC_SCHEMA";
    static final String ITEMS = "IJC_ITEMS";
    static final String CUSTOM_ITEMS = "IJC_CUSTOM_ITEMS";
    static final String CUSTOM_ITEMS_SHARING = "IJC_CUSTOM_ITEMS_SHARING";
    static final String VIEWS = "IJC_VIEWS";

    /** Table name to its columns, name to type, in creation order. */
    private static final Map<String, Map<String, String>> COLUMNS = new LinkedHashMap<>();
    /**
     * Table name to its key columns in key order; an empty list means the table has no primary
     * key.
     */
    private static final Map<String, List<String>> PRIMARY_KEYS = new LinkedHashMap<>();

    static {
        // IJC_SCHEMA_VERSION has no key; it holds the single version row that setSchemaVersionInDB
        // updates or inserts.
        table(SCHEMA_VERSION, new String[0], "VERSION", "VARCHAR(32)");
        table(AUTHORITIES, pk("AUTHORITY"), "AUTHORITY", "VARCHAR(100)", "DESCRIPTION", "VARCHAR(1000)");
        table(SECURITY, pk("SCHEMA_ID", "SEC_SCOPE", "SEC_KEY"),
                "SCHEMA_ID", "VARCHAR(64)", "SEC_SCOPE", "VARCHAR(200)", "SEC_KEY", "VARCHAR(200)",
                "SEC_TEXT", "CLOB", "DESCRIPTION", "VARCHAR(1000)", "CONTENT_TYPE", "VARCHAR(200)");
        table(SECURITY_USERS, pk("USERNAME"),
                "USERNAME", "VARCHAR(100)", "PASSWORD", "VARCHAR(100)", "ENABLED", "SMALLINT",
                "PASSWORD_EXPIRES", "TIMESTAMP", "PASSWORD_DAYS", "INTEGER", "MUST_CHANGE", "SMALLINT");
        table(SECURITY_AUTHORITIES, pk("USERNAME", "AUTHORITY"),
                "USERNAME", "VARCHAR(100)", "AUTHORITY", "VARCHAR(100)");
        table(USER, pk("USERNAME", "SCHEMA_ID"),
                "USERNAME", "VARCHAR(100)", "SCHEMA_ID", "VARCHAR(64)", "SESSION_STARTED", "TIMESTAMP",
                "CONNECTED", "SMALLINT", "SCHEMA_XML", "CLOB");
        table(ITEM_INVENTORY, pk("SCHEMA_ID", "ITEM_ID", "OWNER", "INV_KEY"),
                "SCHEMA_ID", "VARCHAR(64)", "ITEM_ID", "VARCHAR(64)", "OWNER", "VARCHAR(100)",
                "INV_KEY", "VARCHAR(200)", "INV_VALUE", "VARCHAR(4000)");
        // The log has no key, so entries that repeat a LOG_ID are all kept.
        table(LOG, new String[0],
                "LOG_ID", "VARCHAR(64)", "USERNAME", "VARCHAR(100)", "DURATION", "BIGINT",
                "LOG_TIME", "TIMESTAMP", "SCHEMA_ID", "VARCHAR(64)", "OPERATION", "VARCHAR(200)",
                "DETAILS", "CLOB");
        table(SCHEMA, pk("SCHEMA_ID"),
                "SCHEMA_ID", "VARCHAR(64)", "SCHEMA_NAME", "VARCHAR(200)", "DATA", "CLOB");
        table(ITEMS, pk("SCHEMA_ID", "ID"),
                "SCHEMA_ID", "VARCHAR(64)", "ID", "VARCHAR(64)", "PARENT_ID", "VARCHAR(64)",
                "ITEM_TYPE", "VARCHAR(32)", "DATA", "CLOB", "ITEM_INDEX", "INTEGER");
        table(CUSTOM_ITEMS, pk("SCHEMA_ID", "ID"),
                "SCHEMA_ID", "VARCHAR(64)", "ID", "VARCHAR(64)", "ITEM_ID", "VARCHAR(64)",
                "GENERIC_TYPE", "VARCHAR(32)", "OWNER", "VARCHAR(100)", "DATA", "CLOB",
                "DATA_STR", "VARCHAR(4000)", "DATA_LEN", "INTEGER");
        table(CUSTOM_ITEMS_SHARING, pk("SCHEMA_ID", "CUSTOM_ITEM_ID", "AUTHORITY", "PRIV"),
                "SCHEMA_ID", "VARCHAR(64)", "CUSTOM_ITEM_ID", "VARCHAR(64)", "AUTHORITY", "VARCHAR(100)",
                "PRIV", "VARCHAR(16)");
        // the views are custom items since 5.12; IJC_VIEWS is the empty table that the upgrade leaves
        table(VIEWS, new String[0], "DUMMY_COL", "INTEGER");
    }

    /**
     * The columns of IJC_VIEWS before 5.12, which the upgrade from 2.2 completes.
     */
    static final Map<String, String> VIEWS_BEFORE_5_12 = columnMap("SCHEMA_ID", "VARCHAR(64)",
            "DATATREE_ID", "VARCHAR(64)", "USERNAME", "VARCHAR(100)", "VIEW_ID", "VARCHAR(64)",
            "VIEW_NAME", "VARCHAR(200)", "VIEW_DESCRIPTION", "VARCHAR(1000)", "VIEW_INDEX", "INTEGER",
            "IMPL_TYPE", "VARCHAR(200)", "VIEW_CONFIG", "CLOB", "SHARING", "INTEGER");

    private IjcTables() {
    }

    /**
     * Only names the key list at the call sites; the varargs array itself is returned.
     */
    private static String[] pk(String... columns) {
        return columns;
    }

    /**
     * Registering a name a second time would replace its entries but keep its first place in the
     * LinkedHashMaps.
     */
    private static void table(String name, String[] primaryKey, String... columnsAndTypes) {
        COLUMNS.put(name, columnMap(columnsAndTypes));
        PRIMARY_KEYS.put(name, List.of(primaryKey));
    }

    private static Map<String, String> columnMap(String... columnsAndTypes) {
        Map<String, String> columns = new LinkedHashMap<>();
        // Reads name and type pairs: ("ID", "INTEGER", "NAME", "VARCHAR(10)") gives ID to INTEGER
        // and NAME to VARCHAR(10); an odd count reads past the end and throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < columnsAndTypes.length; i += 2) {
            columns.put(columnsAndTypes[i], columnsAndTypes[i + 1]);
        }
        // The unmodifiable view makes VIEWS_BEFORE_5_12 and each table's columns read-only to
        // callers.
        return Collections.unmodifiableMap(columns);
    }

    /**
     * Every table, in creation order.
     */
    static List<String> names() {
        // A copy, so callers such as dropDatabaseArtifacts may reorder it.
        return new ArrayList<>(COLUMNS.keySet());
    }

    /**
     * Column name to SQL type.
     */
    static Map<String, String> columns(String table) {
        // Null for a name not registered here.
        return COLUMNS.get(table);
    }

    static String createStatement(String table) {
        // Expects a registered table; for an unknown name the key list is null and pk.contains
        // throws NullPointerException.
        List<String> pk = PRIMARY_KEYS.get(table);
        // For IJC_AUTHORITIES this builds CREATE TABLE IJC_AUTHORITIES (AUTHORITY VARCHAR(100) NOT
        // NULL, DESCRIPTION VARCHAR(1000), PRIMARY KEY (AUTHORITY)).
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(table).append(" (");
        String sep = "";
        for (Map.Entry<String, String> col : COLUMNS.get(table).entrySet()) {
            sb.append(sep).append(col.getKey()).append(' ').append(col.getValue());
            if (pk.contains(col.getKey())) {
                sb.append(" NOT NULL");
            }
            // The separator is empty before the first column and a comma after it.
            sep = ", ";
        }
        // Key columns appear in key order, which may differ from the column order.
        if (!pk.isEmpty()) {
            sb.append(", PRIMARY KEY (").append(String.join(", ", pk)).append(')');
        }
        return sb.append(')').toString();
    }
}
