package com.im.commons.db;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.progress.DFFeedback;

/**
 * The platform with the database specific SQL and the reading of the database structure.
 */
public interface DatabasePlatformX extends DatabasePlatform {

    /**
     * The schema of the current user, where the metadata tables live.
     */
    String getDefaultSchemaName();

    /**
     * The names of the tables of a database schema.
     */
    String[] getTableNames(String schema);

    /**
     * Reads the description of a table from the database.
     *
     * @param schema the database schema
     * @param table the table name, in the case the database stores it
     * @param tableType the JDBC table type, or null for any
     * @param feedback where problems are reported, may be null
     * @return the table, or null when it does not exist
     */
    DBTableInfo buildTableInfo(String schema, String table, String tableType, DFFeedback feedback);

    /**
     * Runs one DDL statement.
     *
     * @param sql the statement
     * @param clearCaches whether the cached table descriptions are dropped afterwards
     */
    void executeDDL(String sql, boolean clearCaches);

    /**
     * The SQL of an upgrade step of the metadata tables.
     *
     * @param version the version upgraded from, IjcSchemaVersion.getVersionAsString()
     * @param key the step
     * @return the SQL, or null when this platform has none for the step
     */
    String sqlUpgradeCommand(String version, String key);

    /**
     * Changes the PASSWORD column of IJC_SECURITY_USERS to hold values of up to the given length.
     */
    String sqlUpdatePasswordColumn(int length);

    /**
     * Adds the PASSWORD_EXPIRES column; a null value there means no expiry.
     */
    String sqlUpdateIJCSecurityUsersAddPasswordExpires();

    /**
     * Adds PASSWORD_DAYS. Rows that already exist get null there, which getPasswordDays reads as
     * -1.
     */
    String sqlUpdateIJCSecurityUsersAddPasswordDays();

    /**
     * Creates an IJC_VIEWS table whose single column holds no data of its own.
     */
    String sqlCreateFakeIJCViewsTable();

    /**
     * Creates IJC_CUSTOM_ITEMS_SHARING, one row per schema, item, authority and privilege.
     */
    String sqlCreateIJCGenericsSharingTable();

    /**
     * The select list part that reads the DATA column of IJC_CUSTOM_ITEMS as DATA (CLOB),
     * DATA_STR (its text when short) and DATA_LEN (its length).
     */
    String sqlDataColumn();
}
