package com.im.commons.db;

import com.im.commons.db.ddl.DBDatabaseInfo;
import javax.sql.DataSource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.PlatformTransactionManager;

/**
 * The access to one database: its data source, JDBC template, transactions and description.
 */
public interface DatabasePlatform {

    DataSource getDataSource();

    DBDatabaseInfo getDBInfo();

    JdbcTemplate getJdbcTemplate();

    /**
     * Statements of getJdbcTemplate join transactions of this manager when both work on the same
     * data source.
     */
    PlatformTransactionManager getTransactionManager();

    /**
     * Checks that the metadata store holds the schema of the given id (a row of IJC_SCHEMA).
     *
     * @throws SchemaDoesNotExistException when it does not
     */
    void checkSchemaExistence(String schemaId) throws SchemaDoesNotExistException;
}
