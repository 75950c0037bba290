/*
 * Stand-in for the outside chemistry toolkit: the properties kept in a property
 * table. The stand-in reads them once, when created: each row of the table is a
 * property, its first column the name and its second column the value.
 */
package chemaxon.jchem.db;

import chemaxon.util.ConnectionHandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class DatabaseProperties {

    private final Map<String, String> properties = new HashMap<>();

    /**
     * Reads the property table of the handler.
     *
     * @throws SQLException if the table cannot be read
     */
    public DatabaseProperties(ConnectionHandler conh) throws SQLException {
        try (Statement st = conh.getConnection().createStatement();
                ResultSet rs = st.executeQuery("SELECT * FROM " + conh.getPropertyTable())) {
            while (rs.next()) {
                properties.put(rs.getString(1), rs.getString(2));
            }
        }
    }

    /** @return the value of the property, null if the table has no such property */
    public String getProperty(String name) {
        return properties.get(name);
    }

}
