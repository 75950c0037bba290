package com.chemaxon.ijc.db.dao.schema.impl;

import com.im.commons.db.DatabasePlatform;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * The JDBC access shared by the DAOs: the platform's template and the creation of tables.
 */
abstract class AbstractIjcDao {

    /**
     * Logs each table created or dropped at INFO.
     */
    private static final Logger LOG = Logger.getLogger(AbstractIjcDao.class.getName());

    protected final DatabasePlatform platform;

    AbstractIjcDao(DatabasePlatform platform) {
        this.platform = platform;
    }

    /**
     * Fetched from the platform on every call, never cached in the DAO.
     */
    protected final JdbcTemplate jdbc() {
        return platform.getJdbcTemplate();
    }

    /**
     * The tables of the connection's current schema, where unqualified names point; compared
     * without regard to case.
     */
    protected final Set<String> existingTables() {
        // Only plain tables of the current catalog and schema count; a view or a table of another
        // schema with the same name is not seen.
        return jdbc().execute((ConnectionCallback<Set<String>>) con -> {
            // Case-insensitive, so a database that stores "ijc_log" or "IJC_LOG" still matches the
            // constant IJC_LOG.
            Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            try (ResultSet rs = con.getMetaData().getTables(con.getCatalog(), con.getSchema(), "%",
                    new String[]{"TABLE"})) {
                while (rs.next()) {
                    names.add(rs.getString("TABLE_NAME"));
                }
            }
            return names;
        });
    }

    /**
     * Creates those of the given tables that do not exist.
     *
     * @return the tables created
     */
    protected final List<String> createMissingTables(List<String> tables) {
        // Read once before the loop, so every table is checked against the state before this call.
        Set<String> existing = existingTables();
        List<String> created = new ArrayList<>();
        for (String table : tables) {
            if (!existing.contains(table)) {
                LOG.log(Level.INFO, "Creating table {0}", table);
                // Tables are created in list order; the caller decides that order.
                jdbc().execute(IjcTables.createStatement(table));
                created.add(table);
            }
        }
        // Callers use this list to fill only tables that were newly made, e.g. the version row and
        // the roles.
        return created;
    }

    /**
     * Drops those of the given tables that exist.
     */
    protected final void dropExistingTables(List<String> tables) {
        Set<String> existing = existingTables();
        for (String table : tables) {
            if (existing.contains(table)) {
                LOG.log(Level.INFO, "Dropping table {0}", table);
                // The name is appended as it is. The callers pass only the names from IjcTables.
                jdbc().execute("DROP TABLE " + table);
            }
        }
    }

    /**
     * Booleans are stored as SMALLINT columns: true becomes 1 and false becomes 0.
     */
    protected static int flag(boolean value) {
        return value ? 1 : 0;
    }
}
