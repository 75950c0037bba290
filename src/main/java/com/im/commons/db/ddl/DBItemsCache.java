package com.im.commons.db.ddl;

import chemaxon.jchem.db.Cartridge;
import chemaxon.jchem.db.DatabaseProperties;
import chemaxon.jchem.db.UpdateHandler;
import chemaxon.util.ConnectionHandler;

import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.ddl.tablesets.AbstractJChemTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemBaseTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeJChemBaseTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemCartridgeStandardTableSetInfo;
import com.im.commons.db.ddl.tablesets.JChemPropertyTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.db.util.ConnectionHandlerSupport;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.util.CaseInsensitiveSet;
import com.im.ijcs.api.ddl.JChemCols;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import javax.sql.DataSource;
import org.springframework.jdbc.core.ConnectionCallback;

/**
 * The table sets of a database, read from the platform when first asked for and kept. A table
 * is a plain table set of its own, unless it is a JChem property table (the columns PROP_NAME and
 * PROP_VALUE, with a "propertytable.identifier") or a structure table one of them describes, or a
 * table the JChem cartridge indexes.
 */
public class DBItemsCache {

    private final DatabasePlatformX platform;
    private final String defaultSchema;
    /**
     * A ConcurrentHashMap cannot hold null, so a table found missing is cached as an empty
     * Optional and is not looked up again until removeTableSetInfo.
     */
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
        // The lookup runs inside computeIfAbsent and queries the database, so it must not itself
        // add to or remove from tableSets.
        return tableSets.computeIfAbsent(table, t -> {
            DBTableInfo info = platform.buildTableInfo(t.getSchema(), t.getTable(), null, null);
            // The table names are listed only when the exact name gave nothing; if several names
            // match ignoring case, the last one listed wins.
            for (String name : info == null ? platform.getTableNames(t.getSchema()) : new String[0]) {
                if (name.equalsIgnoreCase(t.getTable())) {
                    info = platform.buildTableInfo(t.getSchema(), name, null, null);
                }
            }
            // The result is kept under the name as asked, not the name found, so later calls with
            // the same spelling hit the cache.
            return info == null ? Optional.<TableSetInfo>empty() : Optional.of(tableSetOf(info));
        }).orElse(null);
    }

    /**
     * Forgets the table set of a table, so that it is read again when next asked for.
     */
    public void removeTableSetInfo(SchemaQualifiedName table) {
        tableSets.remove(table);
    }

    /**
     * The order matters: a property table first, then a cartridge index, then a structure table
     * named in some property table, else a plain table.
     */
    private TableSetInfo tableSetOf(DBTableInfo info) {
        if (isPropertyTable(info)) {
            return new JChemPropertyTableSetInfo(info);
        }
        // A null index is taken as no cartridge index on the table.
        Cartridge.Index index = platform.getJdbcTemplate().execute(
                (ConnectionCallback<Cartridge.Index>) con -> Cartridge.getIndex(con, info.schemaPlusTable()));
        if (index != null) {
            return cartridgeTableSetOf(info, index);
        }
        // Every property table of the schema is read here, and the first one in case-insensitive
        // name order that has settings for the table decides.
        for (Map.Entry<String, DatabaseProperties> pt : propertyTables(info.getSchema()).entrySet()) {
            SchemaQualifiedName propertyTable = new SchemaQualifiedName(info.getSchema(), pt.getKey());
            Map<String, String> s = pt.getValue().getTableSettings(info.getName());
            if (s.containsKey(UpdateHandler.TABLE_TYPE)) {
                // The structure table is the only table of the set, so its index is 0.
                return new JChemBaseTableSetInfo(new DBTableInfo[]{info}, 0,
                        jchemSettings(propertyTable, JChemCols.CD_STRUCTURE.lowerCase(), s));
            }
        }
        return new TableSetInfo(new DBTableInfo[]{info});
    }

    /**
     * A structure table indexed by the cartridge, or a standard table with the index table that
     * keeps its structures.
     */
    private TableSetInfo cartridgeTableSetOf(DBTableInfo info, Cartridge.Index index) {
        SchemaQualifiedName propertyTable = qualifiedName(index.getPropertyTable());
        DatabaseProperties properties = readProperties(propertyTable);
        // Without an index table, the indexed table is itself a JChem structure table.
        if (index.getIndexTable() == null) {
            return new JChemCartridgeJChemBaseTableSetInfo(new DBTableInfo[]{info}, 0, jchemSettings(propertyTable,
                    JChemCols.CD_STRUCTURE.lowerCase(), properties.getTableSettings(info.getName())), index.getName());
        }
        SchemaQualifiedName indexTable = qualifiedName(index.getIndexTable());
        // The indexed table comes first as the primary table; the index table that holds the
        // structures is at index 1.
        return new JChemCartridgeStandardTableSetInfo(new DBTableInfo[]{info,
            platform.buildTableInfo(indexTable.getSchema(), indexTable.getTable(), null, null)}, 1,
                jchemSettings(propertyTable, index.getStructureColumn(), properties.getTableSettings(indexTable.getTable())),
                index.getName(), indexTable);
    }

    /**
     * @param s the settings of the structure table in the property table
     */
    private static AbstractJChemTableSetInfo.JChemSettings jchemSettings(SchemaQualifiedName propertyTable,
            String structureColumn, Map<String, String> s) {
        // Only settings whose key starts with CT_PREFIX are chemical terms columns; the key less
        // the prefix is the column name.
        Map<String, String> ct = new HashMap<>();
        for (Map.Entry<String, String> e : s.entrySet()) {
            if (e.getKey().startsWith(UpdateHandler.CT_PREFIX)) {
                ct.put(e.getKey().substring(UpdateHandler.CT_PREFIX.length()), e.getValue());
            }
        }
        // Integer.parseInt throws NumberFormatException when one of these settings is missing,
        // while Boolean.parseBoolean gives false for a missing one.
        return new AbstractJChemTableSetInfo.JChemSettings(
                propertyTable, structureColumn, Integer.parseInt(s.get(UpdateHandler.TABLE_TYPE)),
                Integer.parseInt(s.get(UpdateHandler.FP_INTS)), Integer.parseInt(s.get(UpdateHandler.FP_ONES)),
                Integer.parseInt(s.get(UpdateHandler.FP_EDGES)), Boolean.parseBoolean(s.get(UpdateHandler.ABSOLUTE_STEREO)),
                Boolean.parseBoolean(s.get(UpdateHandler.TAUTOMER_DUPLICATE_CHECKING)),
                s.get(UpdateHandler.STANDARDIZER_CONFIG), s.get(UpdateHandler.VERSION), ct);
    }

    private static boolean isPropertyTable(DBTableInfo info) {
        // Exactly two columns, both names matched ignoring case.
        return info.getColumns().size() == 2 && info.getColumn("PROP_NAME") != null && info.getColumn("PROP_VALUE") != null;
    }

    private DatabaseProperties readProperties(SchemaQualifiedName propertyTable) {
        DataSource ds = platform.getDataSource();
        // The handler is released in finally, whether reading succeeds or fails.
        ConnectionHandler conh = ConnectionHandlerSupport.prepareConnectionHandler(ds, propertyTable.toString());
        try {
            return new DatabaseProperties(conh);
        } catch (SQLException ex) {
            // The SQLException is rethrown unchecked, with its message and cause kept.
            throw new IllegalStateException("Cannot read the property table " + propertyTable + ": " + ex.getMessage(), ex);
        } finally {
            ConnectionHandlerSupport.releaseConnectionHandler(conh, ds);
        }
    }

    public TableSetInfo getTableSetInfo(String schema, String table) {
        return getTableSetInfo(new SchemaQualifiedName(schema, table));
    }

    /**
     * @param schemaPlusTable "schema.table" (SchemaQualifiedName.toString()), or a table of the
     *        default schema
     */
    public TableSetInfo getTableSetInfo(String schemaPlusTable) {
        return getTableSetInfo(qualifiedName(schemaPlusTable));
    }

    /**
     * @param schemaPlusTable "schema.table", or a table of the default schema
     */
    private SchemaQualifiedName qualifiedName(String schemaPlusTable) {
        // Split at the first dot, so "a.b.c" gives schema "a" and table "b.c".
        int dot = schemaPlusTable.indexOf('.');
        return dot < 0 ? new SchemaQualifiedName(defaultSchema, schemaPlusTable)
                : new SchemaQualifiedName(schemaPlusTable.substring(0, dot), schemaPlusTable.substring(dot + 1));
    }

    /**
     * Puts a table set into the cache, under the name of its first table.
     */
    public void addTableSetInfo(TableSetInfo tsi) {
        // This replaces any set already cached under that name, including one cached as missing.
        tableSets.put(new SchemaQualifiedName(tsi.getTableInfos()[0]), Optional.of(tsi));
    }

    /**
     * @return a new set of the JChem property tables of a database schema
     */
    public Set<String> getPropertyTableNamesForSchema(String schema) {
        return new CaseInsensitiveSet(propertyTables(schema).keySet());
    }

    /**
     * @return the JChem property tables of a database schema by name, each with its properties
     */
    private Map<String, DatabaseProperties> propertyTables(String schema) {
        // the tables with a PROP_NAME column, in one look at the metadata
        Set<String> candidates = new CaseInsensitiveSet();
        platform.getJdbcTemplate().execute((ConnectionCallback<Void>) con -> {
            // The underscore in "PROP_NAME" is a pattern wildcard in JDBC metadata, so other
            // columns can match too; isPropertyTable below sorts them out.
            try (ResultSet rs = con.getMetaData().getColumns(null, schema, "%", "PROP_NAME")) {
                while (rs.next()) {
                    candidates.add(rs.getString("TABLE_NAME"));
                }
            }
            return null;
        });
        // Keyed ignoring case, and iterated in that order by tableSetOf.
        Map<String, DatabaseProperties> tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String t : candidates) {
            DBTableInfo info = platform.buildTableInfo(schema, t, null, null);
            if (info != null && isPropertyTable(info)) {
                DatabaseProperties properties = readProperties(new SchemaQualifiedName(schema, t));
                // A two-column table without this property is not taken as a JChem property table.
                if (properties.getProperty("propertytable.identifier") != null) {
                    tables.put(t, properties);
                }
            }
        }
        return tables;
    }

    /**
     * @return a new set of the JChem tables described by a property table ("schema.table")
     */
    public Set<String> getTablesAssociatedWithPropertyTable(String schemaPlusPropertyTable) {
        return new CaseInsensitiveSet(readProperties(qualifiedName(schemaPlusPropertyTable)).getStructureTables());
    }
}
