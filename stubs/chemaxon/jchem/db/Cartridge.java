/*
 * Stand-in for the outside chemistry toolkit's database cartridge, a database extension with a
 * server of its own that indexes structure columns; neither can be had here. The cartridge counts
 * as installed in a database that has its table JC_IDX_PROPERTY (PROP_NAME, PROP_VALUE); the
 * schema holding that table is the cartridge owner. The table keeps whether the server runs
 * ("server.running", true when absent), the structure table version of the cartridge
 * ("jchem.table.version", the toolkit's own when absent) and each index under the table it
 * indexes: "index.<SCHEMA.TABLE>.name", ".column", ".propertyTable" and, for an index of a
 * standard table, ".indexTable". An index of a structure table of the toolkit (UpdateHandler) is
 * only recorded. The index of a standard table keeps its data in an index table, a structure
 * table of the toolkit whose cd_id is the key of the indexed row: triggers copy the structures
 * into it, and the toolkit computes its columns from them.
 */
package chemaxon.jchem.db;

import chemaxon.jchem.version.JChemVersionInfo;
import chemaxon.util.ConnectionHandler;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

public final class Cartridge {

    private static final String TABLE = "JC_IDX_PROPERTY";

    private Cartridge() {
    }

    /** An index of the cartridge. */
    public static final class Index {

        private final String name;
        private final String column;
        private final String propertyTable;
        private final String indexTable;

        private Index(String name, String column, String propertyTable, String indexTable) {
            this.name = name;
            this.column = column;
            this.propertyTable = propertyTable;
            this.indexTable = indexTable;
        }

        public String getName() {
            return name;
        }

        /** @return the indexed structure column */
        public String getStructureColumn() {
            return column;
        }

        /** @return the property table of the toolkit, "SCHEMA.TABLE" */
        public String getPropertyTable() {
            return propertyTable;
        }

        /** @return the index table, "SCHEMA.TABLE"; null for an index of a structure table */
        public String getIndexTable() {
            return indexTable;
        }
    }

    /** @return the schema of the cartridge's table, null when the cartridge is not installed */
    public static String getOwner(Connection con) throws SQLException {
        try (ResultSet rs = con.getMetaData().getTables(null, null, TABLE, null)) {
            return rs.next() ? rs.getString("TABLE_SCHEM") : null;
        }
    }

    /** @return whether the server of the installed cartridge runs */
    public static boolean isRunning(Connection con) throws SQLException {
        return !"false".equalsIgnoreCase(properties(con).getProperty("server.running"));
    }

    /** @return the structure table version of the installed cartridge */
    public static int getJChemTableVersion(Connection con) throws SQLException {
        String version = properties(con).getProperty("jchem.table.version");
        return version == null ? JChemVersionInfo.getJChemTableVersion() : Integer.parseInt(version);
    }

    /**
     * @param table "SCHEMA.TABLE"
     * @return the index of the table, null without the cartridge or an index
     */
    public static Index getIndex(Connection con, String table) throws SQLException {
        if (getOwner(con) == null) {
            return null;
        }
        DatabaseProperties props = properties(con);
        String key = key(table, "");
        String name = props.getProperty(key + "name");
        return name == null ? null : new Index(name, props.getProperty(key + "column"),
                props.getProperty(key + "propertyTable"), props.getProperty(key + "indexTable"));
    }

    /**
     * Indexes a structure table described by the property table of the handler.
     *
     * @param table "SCHEMA.TABLE"
     */
    public static void createIndex(ConnectionHandler conh, String table, String indexName, String structureColumn)
            throws SQLException {
        record(conh, cartridge(conh), table, indexName, structureColumn, null);
    }

    /**
     * Indexes the structure column of a standard table with a one-column key: makes the index
     * table, described by the property table of the handler with the given settings, the
     * triggers that keep its structures, and computes it.
     *
     * @param table "SCHEMA.TABLE"
     * @return the index table, "SCHEMA.TABLE"
     */
    public static String createIndex(ConnectionHandler conh, String table, String indexName, String structureColumn,
            int tableType, int numberOfInts, int numberOfOnes, int numberOfEdges, boolean absoluteStereo,
            boolean tautomerDuplicateChecking, String standardizerConfig) throws SQLException {
        ConnectionHandler cartridge = cartridge(conh);
        String schema = table.substring(0, table.indexOf('.')).toUpperCase(Locale.ROOT);
        String indexTable = schema + ".JC_IDX_" + UpdateHandler.name(indexName).toUpperCase(Locale.ROOT);
        String idColumn;
        try (ResultSet rs = conh.getConnection().getMetaData().getPrimaryKeys(null, schema,
                UpdateHandler.name(table).toUpperCase(Locale.ROOT))) {
            if (!rs.next()) {
                throw new SQLException("The table " + table + " has no primary key to index by");
            }
            idColumn = rs.getString("COLUMN_NAME");
        }
        record(conh, cartridge, table, indexName, structureColumn, indexTable);
        UpdateHandler.createStructureTable(conh, indexTable, tableType, numberOfInts, numberOfOnes, numberOfEdges,
                absoluteStereo, tautomerDuplicateChecking, standardizerConfig);
        try (Statement st = conh.getConnection().createStatement()) {
            st.execute("INSERT INTO " + indexTable + " (cd_id, cd_structure) SELECT " + idColumn + ", " + structureColumn
                    + " FROM " + table);
            st.execute("CREATE TRIGGER " + indexTable + "_I AFTER INSERT ON " + table + " REFERENCING NEW AS N FOR EACH ROW"
                    + " INSERT INTO " + indexTable + " (cd_id, cd_structure) VALUES (N." + idColumn + ", N." + structureColumn + ")");
            st.execute("CREATE TRIGGER " + indexTable + "_U AFTER UPDATE OF " + structureColumn + " ON " + table
                    + " REFERENCING NEW AS N FOR EACH ROW UPDATE " + indexTable + " SET cd_structure = N." + structureColumn
                    + " WHERE cd_id = N." + idColumn);
            st.execute("CREATE TRIGGER " + indexTable + "_D AFTER DELETE ON " + table + " REFERENCING OLD AS O FOR EACH ROW"
                    + " DELETE FROM " + indexTable + " WHERE cd_id = O." + idColumn);
        }
        UpdateHandler.recalculate(conh, indexTable, null);
        return indexTable;
    }

    /** @return a handler of the cartridge's table on the connection of the handler */
    private static ConnectionHandler cartridge(ConnectionHandler conh) throws SQLException {
        String owner = getOwner(conh.getConnection());
        if (owner == null) {
            throw new SQLException("The cartridge is not installed in this database");
        }
        return new ConnectionHandler(conh.getConnection(), owner + "." + TABLE);
    }

    private static void record(ConnectionHandler conh, ConnectionHandler cartridge, String table, String indexName,
            String structureColumn, String indexTable) throws SQLException {
        UpdateHandler.setProperty(cartridge, key(table, "name"), indexName);
        UpdateHandler.setProperty(cartridge, key(table, "column"), structureColumn);
        UpdateHandler.setProperty(cartridge, key(table, "propertyTable"), conh.getPropertyTable());
        UpdateHandler.setProperty(cartridge, key(table, "indexTable"), indexTable);
    }

    private static String key(String table, String setting) {
        return "index." + table.toUpperCase(Locale.ROOT) + "." + setting;
    }

    private static DatabaseProperties properties(Connection con) throws SQLException {
        return new DatabaseProperties(new ConnectionHandler(con, getOwner(con) + "." + TABLE));
    }
}
