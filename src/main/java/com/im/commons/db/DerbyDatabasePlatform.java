/*
 * Supplies the Derby versions of what the abstract platform asks for: database info from JDBC
 * metadata, the connection's current schema, unique constraints read from Derby's system tables,
 * and SQL text for schema upgrades. Upgrade SQL is loaded once, when the class is initialized,
 * from a properties resource next to the class, and is looked up by version and key; the other sql
 * methods return fixed DDL. readUniqueConstraints needs the caller to pass the table's indexes
 * already read, because each constraint takes its columns from the index with the same name.
 */
package com.im.commons.db;

import com.im.commons.db.ddl.DBConstraintInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import javax.sql.DataSource;

/**
 * The platform of an Apache Derby database. The SQL of the upgrade steps is in
 * DerbyDatabasePlatform.properties, under the keys "version.step".
 */
public class DerbyDatabasePlatform extends AbstractDatabasePlatform {

    /**
     * Read during class initialization; an IOException becomes UncheckedIOException, so the class
     * fails to initialize.
     */
    private static final Properties UPGRADE_SQL = loadUpgradeSql();

    /**
     * Joins constraint to table to schema to filter by the two names, and constraint to key to
     * conglomerate to get the backing index name. TYPE 'U' keeps unique constraints only, not
     * primary keys. Parameter 1 is the schema and parameter 2 the table.
     */
    private static final String UNIQUE_CONSTRAINTS_SQL
            = "SELECT c.CONSTRAINTNAME, g.CONGLOMERATENAME FROM SYS.SYSCONSTRAINTS c"
            + " JOIN SYS.SYSTABLES t ON c.TABLEID = t.TABLEID"
            + " JOIN SYS.SYSSCHEMAS s ON t.SCHEMAID = s.SCHEMAID"
            + " JOIN SYS.SYSKEYS k ON c.CONSTRAINTID = k.CONSTRAINTID"
            + " JOIN SYS.SYSCONGLOMERATES g ON k.CONGLOMERATEID = g.CONGLOMERATEID"
            + " WHERE c.TYPE = 'U' AND s.SCHEMANAME = ? AND t.TABLENAME = ? ORDER BY c.CONSTRAINTNAME";

    public DerbyDatabasePlatform(DataSource dataSource) {
        super(dataSource);
    }

    private static Properties loadUpgradeSql() {
        Properties props = new Properties();
        try (InputStream in = DerbyDatabasePlatform.class.getResourceAsStream("DerbyDatabasePlatform.properties")) {
            props.load(in);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return props;
    }

    @Override
    protected DBDatabaseInfo createDBInfo(DatabaseMetaData md) throws SQLException {
        // The data source is passed so the info object can later query the JChem cartridge.
        return new DBDatabaseInfo(DBType.DERBY, md.getMaxTableNameLength(), md.getMaxColumnNameLength(), getDataSource());
    }

    /**
     * The current schema of the connection: the user's schema (APP without a user).
     */
    @Override
    public String getDefaultSchemaName() {
        return getJdbcTemplate().queryForObject("VALUES CURRENT SCHEMA", String.class);
    }

    /**
     * Derby backs each unique constraint by an index; the constraint is found in the system
     * tables, its columns from the index.
     */
    @Override
    protected List<DBConstraintInfo> readUniqueConstraints(Connection con, String schema, String table,
            List<DBIndexInfo> indexes) throws SQLException {
        List<DBConstraintInfo> result = new ArrayList<>();
        try (PreparedStatement ps = con.prepareStatement(UNIQUE_CONSTRAINTS_SQL)) {
            ps.setString(1, schema);
            ps.setString(2, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // The conglomerate name is matched against the given index names, e.g.
                    // constraint SQL_U1 backed by SQL0001 takes the columns of index SQL0001. A
                    // constraint whose index is not in the list is left out.
                    String index = rs.getString(2);
                    for (DBIndexInfo ii : indexes) {
                        if (ii.getIndexName().equals(index)) {
                            result.add(new DBConstraintInfo(rs.getString(1), ii.getColumns()));
                        }
                    }
                }
            }
        }
        return result;
    }

    @Override
    public String sqlUpgradeCommand(String version, String key) {
        // The key is version, a dot, then key, e.g. "5.12" and "1" give "5.12.1"; null when the
        // resource has no such entry.
        return UPGRADE_SQL.getProperty(version + '.' + key);
    }

    @Override
    public String sqlUpdatePasswordColumn(int length) {
        // Widens the column in place, e.g. length 256 gives VARCHAR(256).
        return "ALTER TABLE IJC_SECURITY_USERS ALTER COLUMN PASSWORD SET DATA TYPE VARCHAR(" + length + ")";
    }

    @Override
    public String sqlUpdateIJCSecurityUsersAddPasswordExpires() {
        return "ALTER TABLE IJC_SECURITY_USERS ADD COLUMN PASSWORD_EXPIRES TIMESTAMP";
    }

    @Override
    public String sqlUpdateIJCSecurityUsersAddPasswordDays() {
        return "ALTER TABLE IJC_SECURITY_USERS ADD COLUMN PASSWORD_DAYS INTEGER";
    }

    /**
     * The IJC_VIEWS left after the views moved to IJC_CUSTOM_ITEMS (version 5.12).
     */
    @Override
    public String sqlCreateFakeIJCViewsTable() {
        return "CREATE TABLE IJC_VIEWS (DUMMY_COL INTEGER)";
    }

    @Override
    public String sqlCreateIJCGenericsSharingTable() {
        return "CREATE TABLE IJC_CUSTOM_ITEMS_SHARING (SCHEMA_ID VARCHAR(64) NOT NULL,"
                + " CUSTOM_ITEM_ID VARCHAR(64) NOT NULL, AUTHORITY VARCHAR(100) NOT NULL, PRIV VARCHAR(16) NOT NULL,"
                + " PRIMARY KEY (SCHEMA_ID, CUSTOM_ITEM_ID, AUTHORITY, PRIV))";
    }

    @Override
    public String sqlDataColumn() {
        // The CASE has no ELSE, so DATA_STR is NULL once the value reaches 4000 characters. For
        // example, 5000 characters give a NULL DATA_STR and a DATA_LEN of 5000, so DATA_LEN tells
        // the reader whether DATA_STR holds the value.
        return "DATA, CASE WHEN LENGTH(DATA) < 4000 THEN CAST(DATA AS VARCHAR(4000)) END AS DATA_STR,"
                + " LENGTH(DATA) AS DATA_LEN";
    }
}
