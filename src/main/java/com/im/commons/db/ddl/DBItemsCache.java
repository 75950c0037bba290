package com.im.commons.db.ddl;

import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The table sets of a database, read from the platform when first asked for and kept. A table
 * is a plain table set of its own; JChem tables (and so property tables) do not occur on Derby.
 */
public class DBItemsCache {

    private final DatabasePlatformX platform;
    private final String defaultSchema;
    private final Map<SchemaQualifiedName, Optional<TableSetInfo>> tableSets = new ConcurrentHashMap<>();

    public DBItemsCache(DatabasePlatformX platform) {
        this.platform = platform;
        this.defaultSchema = platform.getDefaultSchemaName();
    }

    public String getDefaultSchema() {
        return defaultSchema;
    }

    /**
     * The table set of a table, null when the table does not exist. A name not found as written is
     * looked for ignoring case, as the database keeps an unquoted name in its own case.
     */
    public TableSetInfo getTableSetInfo(SchemaQualifiedName table) {
        return tableSets.computeIfAbsent(table, t -> {
            DBTableInfo info = platform.buildTableInfo(t.getSchema(), t.getTable(), null, null);
            for (String name : info == null ? platform.getTableNames(t.getSchema()) : new String[0]) {
                if (name.equalsIgnoreCase(t.getTable())) {
                    info = platform.buildTableInfo(t.getSchema(), name, null, null);
                }
            }
            return info == null ? Optional.<TableSetInfo>empty() : Optional.of(new TableSetInfo(new DBTableInfo[]{info}));
        }).orElse(null);
    }

    public TableSetInfo getTableSetInfo(String schema, String table) {
        return getTableSetInfo(new SchemaQualifiedName(schema, table));
    }

    /**
     * @param schemaPlusTable "schema.table" (SchemaQualifiedName.toString()), or a table of the
     *        default schema
     */
    public TableSetInfo getTableSetInfo(String schemaPlusTable) {
        int dot = schemaPlusTable.indexOf('.');
        return dot < 0 ? getTableSetInfo(defaultSchema, schemaPlusTable)
                : getTableSetInfo(schemaPlusTable.substring(0, dot), schemaPlusTable.substring(dot + 1));
    }

    /**
     * Puts a table set into the cache, under the name of its first table.
     */
    public void addTableSetInfo(TableSetInfo tsi) {
        tableSets.put(new SchemaQualifiedName(tsi.getTableInfos()[0]), Optional.of(tsi));
    }

    /**
     * The JChem property tables of a database schema; none on Derby.
     */
    public Set<String> getPropertyTableNamesForSchema(String schema) {
        return Collections.emptySet();
    }

    /**
     * The JChem tables described by a property table ("schema.table"); none on Derby.
     */
    public Set<String> getTablesAssociatedWithPropertyTable(String schemaPlusPropertyTable) {
        return Collections.emptySet();
    }
}
