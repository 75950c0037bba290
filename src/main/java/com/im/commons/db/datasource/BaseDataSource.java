package com.im.commons.db.datasource;

import com.im.commons.db.DBType;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import org.springframework.jdbc.datasource.AbstractDataSource;

/**
 * A data source that opens a new connection through DriverManager for each request, from the
 * connection properties database.url, database.username, database.password (and
 * database.schema, the default database schema).
 */
public class BaseDataSource extends AbstractDataSource {

    public static final String URL = "database.url";
    public static final String USERNAME = "database.username";
    public static final String PASSWORD = "database.password";
    public static final String SCHEMA = "database.schema";

    /**
     * The keys filterConnectionProperties keeps; every other property is dropped.
     */
    private static final String[] CONNECTION_PROPERTIES = {URL, USERNAME, PASSWORD, SCHEMA};
    /** The SQLState of a successful shutdown of one Derby database. */
    private static final String DERBY_SHUTDOWN_STATE = "08006";

    private Properties connectionProperties = new Properties();
    /** Whether a connection was opened since the data source was created or closed. */
    private volatile boolean opened;

    public void setConnectionProperties(Properties props) {
        // Copies, so later changes to the caller's Properties are not seen.
        Properties copy = new Properties();
        copy.putAll(props);
        this.connectionProperties = copy;
    }

    /**
     * The connection properties among the given ones: those this data source reads.
     */
    public Properties filterConnectionProperties(Properties props) {
        Properties filtered = new Properties();
        for (String key : CONNECTION_PROPERTIES) {
            String value = props.getProperty(key);
            if (value != null) {
                filtered.setProperty(key, value);
            }
        }
        return filtered;
    }

    public String getConnectionUrl() {
        return connectionProperties.getProperty(URL);
    }

    public String getUsername() {
        return connectionProperties.getProperty(USERNAME);
    }

    /**
     * The default database schema: database.schema when set; on Derby else the schema of the
     * user (the user name in upper case), or APP without a user.
     */
    public String getSchema() {
        String schema = connectionProperties.getProperty(SCHEMA);
        // An explicit database.schema wins on every engine; engines other than Derby give null
        // without it.
        if (schema != null || !isDerby()) {
            return schema;
        }
        String user = getUsername();
        // e.g. user "sa" gives schema SA.
        return user == null || user.isEmpty() ? "APP" : user.toUpperCase();
    }

    @Override
    public Connection getConnection() throws SQLException {
        return getConnection(getUsername(), connectionProperties.getProperty(PASSWORD));
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        String url = getConnectionUrl();
        if (url == null) {
            throw new SQLException("No database URL (" + URL + ")");
        }
        // Without a user name the password is not passed and only the URL is used.
        Connection con = username == null || username.isEmpty() ? DriverManager.getConnection(url)
                : DriverManager.getConnection(url, username, password);
        // Set only after the driver returned a connection, so a failed attempt does not make close
        // try a shutdown.
        opened = true;
        return con;
    }

    /**
     * Releases the database. An embedded Derby database that this data source has opened is shut
     * down; its expected "shutdown" exception is not passed on.
     */
    public void close() throws SQLException {
        // Nothing to do when no connection was opened, on other engines, or for a URL that
        // continues with "//" after the Derby type.
        if (!opened || !isDerby() || getConnectionUrl().startsWith(DBType.DERBY.getType() + "//")) {
            return;
        }
        // Cleared before the attempt, so a failed shutdown is not repeated by the next close.
        opened = false;
        String url = getConnectionUrl();
        int attributes = url.indexOf(';');
        // URL attributes are dropped before adding the shutdown one, e.g.
        // jdbc:derby:db;create=true becomes jdbc:derby:db;shutdown=true.
        String shutdownUrl = (attributes < 0 ? url : url.substring(0, attributes)) + ";shutdown=true";
        try {
            String user = getUsername();
            if (user == null || user.isEmpty()) {
                DriverManager.getConnection(shutdownUrl).close();
            } else {
                DriverManager.getConnection(shutdownUrl, user, connectionProperties.getProperty(PASSWORD)).close();
            }
        } catch (SQLException ex) {
            // Only this state is swallowed; Derby reports a successful shutdown through it, and
            // any other state is passed on.
            if (!DERBY_SHUTDOWN_STATE.equals(ex.getSQLState())) {
                throw ex;
            }
        }
    }

    private boolean isDerby() {
        String url = getConnectionUrl();
        // Case-sensitive prefix test on the URL.
        return url != null && url.startsWith(DBType.DERBY.getType());
    }

    @Override
    public String toString() {
        return "BaseDataSource[" + getConnectionUrl() + "]";
    }
}
