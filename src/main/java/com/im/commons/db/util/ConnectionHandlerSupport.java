package com.im.commons.db.util;

import chemaxon.util.ConnectionHandler;

import java.sql.SQLException;
import javax.sql.DataSource;

import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Opens and releases the toolkit's connection handlers on a data source. The connection is taken
 * through Spring, so a handler joins the transaction bound to the thread, if any.
 */
public final class ConnectionHandlerSupport {

    private ConnectionHandlerSupport() {
    }

    /**
     * @param ds    data source of the schema
     * @param table the property table the handler works on, "SCHEMA.TABLE"
     * @return a handler on a connection of the data source
     */
    public static ConnectionHandler prepareConnectionHandler(DataSource ds, String table) {
        // DataSourceUtils hands out the connection bound to the current transaction, if there is
        // one. Give it back with releaseConnectionHandler; do not close it.
        return new ConnectionHandler(DataSourceUtils.getConnection(ds), table);
    }

    /**
     * Gives the handler's connection back to the data source (a null handler is ignored).
     */
    public static void releaseConnectionHandler(ConnectionHandler conh, DataSource ds) {
        if (conh != null) {
            // Spring keeps a transaction-bound connection open and closes any other connection.
            DataSourceUtils.releaseConnection(conh.getConnection(), ds);
        }
    }

    /**
     * The work done with a handler.
     */
    public interface Work {

        void run(ConnectionHandler conh) throws SQLException;
    }

    /**
     * Runs the work on a handler of the property table and releases it; an SQLException becomes an
     * IllegalStateException with its message.
     */
    public static void withConnectionHandler(DataSource ds, String table, Work work) {
        ConnectionHandler conh = prepareConnectionHandler(ds, table);
        try {
            work.run(conh);
        } catch (SQLException ex) {
            // The cause is kept. Runtime exceptions of the work pass through unchanged.
            throw new IllegalStateException(ex.getMessage(), ex);
        } finally {
            // Runs after success and after any exception, so the connection is never kept once the
            // work ends.
            releaseConnectionHandler(conh, ds);
        }
    }
}
