/*
 * Stand-in for the outside chemistry toolkit: a database connection together with
 * the name of the property table of the structure tables it works on.
 */
package chemaxon.util;

import java.sql.Connection;
import java.sql.SQLException;

public class ConnectionHandler {

    private final Connection connection;
    private final String propertyTable;

    /**
     * @param connection    an open connection
     * @param propertyTable the property table, "SCHEMA.TABLE" or "TABLE"
     */
    public ConnectionHandler(Connection connection, String propertyTable) {
        this.connection = connection;
        this.propertyTable = propertyTable;
    }

    public Connection getConnection() {
        return connection;
    }

    public String getPropertyTable() {
        return propertyTable;
    }

    /** Closes the connection. */
    public void close() throws SQLException {
        connection.close();
    }

}
