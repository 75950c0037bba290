/*
 * Supplies the JDBC half of a database platform. It builds one JdbcTemplate and one
 * DataSourceTransactionManager over the same data source, and reads table structure from
 * DatabaseMetaData. buildTableInfo runs readTableInfo on a template connection. That method finds
 * the table type first, then reads the columns, primary key, indexes, subclass-supplied unique
 * constraints and both directions of foreign keys, and puts them together in one DBTableInfo. The
 * database description comes from the subclass and is created once, lazily, then kept.
 */
package com.im.commons.db;

import com.google.common.collect.ImmutableMap;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBConstraintInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.progress.DFFeedback;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.sql.DataSource;
import org.openide.util.NbBundle;
import org.springframework.jdbc.core.ConnectionCallback;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * The parts of a platform that JDBC covers: the template and transactions over the data source,
 * and the reading of tables from the database metadata. Statements run on the connection of the
 * current Spring transaction, if any.
 */
public abstract class AbstractDatabasePlatform implements DatabasePlatformX {

    private final DataSource dataSource;
    private final JdbcTemplate jdbcTemplate;
    private final DataSourceTransactionManager transactionManager;
    /**
     * Null until the first getDBInfo call fills it under the object's lock.
     */
    private DBDatabaseInfo dbInfo;

    protected AbstractDatabasePlatform(DataSource dataSource) {
        this.dataSource = dataSource;
        // Because the template and the manager share the data source, template statements inside a
        // transaction started by the manager use that transaction's connection.
        this.jdbcTemplate = new JdbcTemplate(dataSource);
        this.transactionManager = new DataSourceTransactionManager(dataSource);
    }

    /**
     * The thread context (com.im.commons.base.ThreadContext) under which a schema is loaded.
     */
    public static ImmutableMap<Class<?>, Object> getLoadingSchemaContext() {
        // A single entry keyed by this class with TRUE; code inside the context can test it with
        // ThreadContext.getCurrent().get(AbstractDatabasePlatform.class).
        return ImmutableMap.<Class<?>, Object>of(AbstractDatabasePlatform.class, Boolean.TRUE);
    }

    /**
     * Drops what is cached about the database of the URL. The platforms read table descriptions
     * afresh on each request and keep no such cache, so there is nothing to drop.
     */
    public static void clearAllCaches(String url) {
    }

    @Override
    public DataSource getDataSource() {
        return dataSource;
    }

    @Override
    public JdbcTemplate getJdbcTemplate() {
        return jdbcTemplate;
    }

    @Override
    public PlatformTransactionManager getTransactionManager() {
        return transactionManager;
    }

    @Override
    public synchronized DBDatabaseInfo getDBInfo() {
        // Being synchronized, concurrent first calls create the description once; if createDBInfo
        // throws, the field stays null and the next call tries again.
        if (dbInfo == null) {
            dbInfo = jdbcTemplate.execute((ConnectionCallback<DBDatabaseInfo>) con -> createDBInfo(con.getMetaData()));
        }
        return dbInfo;
    }

    protected abstract DBDatabaseInfo createDBInfo(DatabaseMetaData md) throws SQLException;

    /**
     * Checks that the database schema holding the metadata of the schema exists (a new local
     * database has it once its metadata tables are created).
     */
    @Override
    public void checkSchemaExistence(String schemaId) throws SchemaDoesNotExistException {
        // The schema id only goes into the error message; the check looks for the default database
        // schema name among the JDBC schemas, ignoring case.
        String dbSchema = getDefaultSchemaName();
        boolean exists = jdbcTemplate.execute((ConnectionCallback<Boolean>) con -> {
            try (ResultSet rs = con.getMetaData().getSchemas()) {
                while (rs.next()) {
                    if (rs.getString("TABLE_SCHEM").equalsIgnoreCase(dbSchema)) {
                        return true;
                    }
                }
                return false;
            }
        });
        if (!exists) {
            throw new SchemaDoesNotExistException(
                    NbBundle.getMessage(AbstractDatabasePlatform.class, "MSG_SchemaDoesNotExist", schemaId));
        }
    }

    @Override
    public String[] getTableNames(String schema) {
        return jdbcTemplate.execute((ConnectionCallback<String[]>) con -> {
            List<String> names = new ArrayList<>();
            // A null catalog does not narrow the search, "%" matches every name, and only the type
            // TABLE is listed, so views are left out.
            try (ResultSet rs = con.getMetaData().getTables(null, schema, "%", new String[]{"TABLE"})) {
                while (rs.next()) {
                    names.add(rs.getString("TABLE_NAME"));
                }
            }
            return names.toArray(new String[0]);
        });
    }

    /**
     * {@inheritDoc} The feedback is not used: problems are thrown as DataAccessException.
     */
    @Override
    public DBTableInfo buildTableInfo(String schema, String table, String tableType, DFFeedback feedback) {
        // Returns null when no table of that exact name and type exists.
        return jdbcTemplate.execute((ConnectionCallback<DBTableInfo>) con -> readTableInfo(con, schema, table, tableType));
    }

    /**
     * {@inheritDoc} Table descriptions are not cached, so clearCaches changes nothing.
     */
    @Override
    public void executeDDL(String sql, boolean clearCaches) {
        jdbcTemplate.execute(sql);
    }

    private DBTableInfo readTableInfo(Connection con, String schema, String table, String tableType)
            throws SQLException {
        DatabaseMetaData md = con.getMetaData();
        // Stays null unless some row matches the name and schema exactly; if several rows match,
        // the last one's type is kept.
        String type = null;
        // the metadata takes patterns, where '_' matches any character: names are compared exactly
        try (ResultSet rs = md.getTables(null, schema, table, tableType == null ? null : new String[]{tableType})) {
            while (rs.next()) {
                if (table.equals(rs.getString("TABLE_NAME")) && sameSchema(schema, rs)) {
                    type = rs.getString("TABLE_TYPE");
                }
            }
        }
        if (type == null) {
            return null;
        }
        // The description turns each JDBC type, together with the type name, length and scale,
        // into the native type name.
        DBDatabaseInfo info = getDBInfo();
        List<DBColInfo> columns = new ArrayList<>();
        try (ResultSet rs = md.getColumns(null, schema, table, "%")) {
            while (rs.next()) {
                if (!table.equals(rs.getString("TABLE_NAME")) || !sameSchema(schema, rs)) {
                    continue;
                }
                int jdbcType = rs.getInt("DATA_TYPE");
                int size = rs.getInt("COLUMN_SIZE");
                // wasNull must be read right after getInt, because getInt returns 0 for SQL NULL;
                // a column without a size gets a null length, not 0.
                Integer length = rs.wasNull() ? null : size;
                int digits = rs.getInt("DECIMAL_DIGITS");
                Integer scale = rs.wasNull() ? null : digits;
                // Only columnNoNulls counts as not nullable, so columnNullableUnknown is treated
                // as nullable.
                columns.add(new DBColInfo(rs.getString("COLUMN_NAME"), jdbcType,
                        info.nativeType(jdbcType, rs.getString("TYPE_NAME"), length, scale),
                        rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls, rs.getString("COLUMN_DEF"),
                        DBColInfo.ImplementationType.STANDARD_COLUMN, null));
            }
        }
        // getPrimaryKeys returns rows ordered by column name, so the TreeMap keyed by KEY_SEQ
        // restores key order; for example, B at 1 and A at 2 give [B, A].
        Map<Short, String> pk = new TreeMap<>();
        try (ResultSet rs = md.getPrimaryKeys(null, schema, table)) {
            while (rs.next()) {
                pk.put(rs.getShort("KEY_SEQ"), rs.getString("COLUMN_NAME"));
            }
        }
        // Indexes are read before the constraints because readUniqueConstraints receives them.
        List<DBIndexInfo> indexes = readIndexes(md, schema, table);
        // Every table type other than VIEW, for example SYSTEM TABLE, becomes TABLE.
        return new DBTableInfo(schema, table, "VIEW".equals(type) ? DBTableInfo.Type.VIEW : DBTableInfo.Type.TABLE,
                null, columns, new ArrayList<>(pk.values()), readUniqueConstraints(con, schema, table, indexes),
                indexes, readForeignKeys(md.getImportedKeys(null, schema, table)),
                readForeignKeys(md.getExportedKeys(null, schema, table)));
    }

    private static boolean sameSchema(String schema, ResultSet rs) throws SQLException {
        // A null schema accepts rows from any schema.
        return schema == null || schema.equals(rs.getString("TABLE_SCHEM"));
    }

    /**
     * The unique constraints of a table, without the primary key.
     *
     * @param indexes the indexes of the table, as the constraints may be found through them
     */
    protected abstract List<DBConstraintInfo> readUniqueConstraints(Connection con, String schema, String table,
            List<DBIndexInfo> indexes) throws SQLException;

    private static List<DBIndexInfo> readIndexes(DatabaseMetaData md, String schema, String table)
            throws SQLException {
        Map<String, Boolean> unique = new LinkedHashMap<>();
        Map<String, Map<Short, String>> columns = new LinkedHashMap<>();
        // With unique set to false, all indexes are listed, not only unique ones.
        try (ResultSet rs = md.getIndexInfo(null, schema, table, false, false)) {
            while (rs.next()) {
                String name = rs.getString("INDEX_NAME");
                // Statistic rows describe the table rather than an index, so they are skipped, as
                // are rows with no index name.
                if (name == null || rs.getShort("TYPE") == DatabaseMetaData.tableIndexStatistic) {
                    continue;
                }
                unique.put(name, !rs.getBoolean("NON_UNIQUE"));
                // The LinkedHashMap keeps indexes in the order first seen, and the inner TreeMap
                // orders each index's columns by ORDINAL_POSITION.
                columns.computeIfAbsent(name, n -> new TreeMap<>())
                        .put(rs.getShort("ORDINAL_POSITION"), rs.getString("COLUMN_NAME"));
            }
        }
        List<DBIndexInfo> result = new ArrayList<>();
        for (Map.Entry<String, Boolean> e : unique.entrySet()) {
            // Every index is labelled with the schema that was asked for.
            result.add(new DBIndexInfo(schema, e.getKey(), e.getValue(),
                    columns.get(e.getKey()).values().toArray(new String[0])));
        }
        return result;
    }

    private static List<DBForeignKeyInfo> readForeignKeys(ResultSet keys) throws SQLException {
        Map<String, List<String[]>> rows = new LinkedHashMap<>();
        // The result set passed in is closed here once it has been read.
        try (ResultSet rs = keys) {
            while (rs.next()) {
                String[] row = {rs.getString("FK_NAME"), rs.getString("FKTABLE_SCHEM"), rs.getString("FKTABLE_NAME"),
                    rs.getString("FKCOLUMN_NAME"), rs.getString("PK_NAME"), rs.getString("PKTABLE_SCHEM"),
                    rs.getString("PKTABLE_NAME"), rs.getString("PKCOLUMN_NAME")};
                // rows come ordered by table and KEY_SEQ; a key is told by its FK table and name
                rows.computeIfAbsent(row[1] + '.' + row[2] + '.' + row[0], k -> new ArrayList<>()).add(row);
            }
        }
        List<DBForeignKeyInfo> result = new ArrayList<>();
        for (List<String[]> key : rows.values()) {
            // The name, schemas and tables of a key come from its first row; the column arrays
            // line up by position, so fkColumns[i] refers to pkColumns[i].
            String[] first = key.get(0);
            String[] fkColumns = new String[key.size()];
            String[] pkColumns = new String[key.size()];
            for (int i = 0; i < key.size(); i++) {
                fkColumns[i] = key.get(i)[3];
                pkColumns[i] = key.get(i)[7];
            }
            result.add(new DBForeignKeyInfo(first[0], first[1], first[2], fkColumns,
                    first[4], first[5], first[6], pkColumns));
        }
        return result;
    }
}
