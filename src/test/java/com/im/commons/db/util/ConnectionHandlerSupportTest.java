package com.im.commons.db.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import chemaxon.jchem.db.DatabaseProperties;
import chemaxon.util.ConnectionHandler;

import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.DerbyDatabasePlatform;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.support.TransactionTemplate;

class ConnectionHandlerSupportTest {

    @TempDir
    Path dir;

    private DatabasePlatformX platform;
    private DataSource ds;

    @BeforeEach
    void setUp() {
        platform = new DerbyDatabasePlatform(new DriverManagerDataSource("jdbc:derby:" + dir.resolve("db") + ";create=true"));
        ds = platform.getDataSource();
        platform.getJdbcTemplate().execute("CREATE TABLE APP.JCP (PNAME VARCHAR(100), PVALUE VARCHAR(100))");
        platform.getJdbcTemplate().update("INSERT INTO APP.JCP VALUES (?, ?)", "propertytable.identifier", "K1");
        platform.getJdbcTemplate().update("INSERT INTO APP.JCP VALUES (?, ?)", "other", "x");
    }

    @Test
    void cacheKeyIsReadFromPropertyTableAndConnectionIsReleased() throws SQLException {
        // as RegisterCacheState.generateKey
        ConnectionHandler conh = ConnectionHandlerSupport.prepareConnectionHandler(ds, "APP.JCP");
        Connection con = conh.getConnection();
        try {
            DatabaseProperties props = new DatabaseProperties(conh);
            assertEquals("K1", props.getProperty("propertytable.identifier"));
            assertNull(props.getProperty("missing"));
        } finally {
            ConnectionHandlerSupport.releaseConnectionHandler(conh, ds);
        }
        assertTrue(con.isClosed());
    }

    @Test
    void missingPropertyTableFailsWithSQLException() {
        ConnectionHandler conh = ConnectionHandlerSupport.prepareConnectionHandler(ds, "APP.NOPE");
        try {
            assertThrows(SQLException.class, () -> new DatabaseProperties(conh));
        } finally {
            ConnectionHandlerSupport.releaseConnectionHandler(conh, ds);
        }
    }

    @Test
    void handlerJoinsTransactionOfThreadAndReleaseLeavesItOpen() {
        new TransactionTemplate(platform.getTransactionManager()).executeWithoutResult(status -> {
            ConnectionHandler conh = ConnectionHandlerSupport.prepareConnectionHandler(ds, "APP.JCP");
            assertSame(DataSourceUtils.getConnection(ds), conh.getConnection());
            ConnectionHandlerSupport.releaseConnectionHandler(conh, ds);
            try {
                assertFalse(conh.getConnection().isClosed());
            } catch (SQLException ex) {
                throw new IllegalStateException(ex);
            }
        });
    }
}
