/*
 * Stand-in for the outside chemistry toolkit: the properties kept in a property
 * table. The stand-in reads them once, when created: each row of the table is a
 * property, its first column the name and its second column the value. The
 * settings of a structure table are the properties "table.<name>.<setting>"
 * (see UpdateHandler).
 */
package chemaxon.jchem.db;

import chemaxon.util.ConnectionHandler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.Set;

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

    /** @return the names of the structure tables the property table describes */
    public Set<String> getStructureTables() {
        Set<String> tables = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String name : properties.keySet()) {
            if (name.startsWith(UpdateHandler.TABLE_PREFIX) && name.endsWith("." + UpdateHandler.TABLE_TYPE)) {
                tables.add(name.substring(UpdateHandler.TABLE_PREFIX.length(),
                        name.length() - UpdateHandler.TABLE_TYPE.length() - 1));
            }
        }
        return tables;
    }

    /**
     * @return the settings of a structure table by setting name ("tableType", "ct.COLUMN", ...),
     * empty when the property table does not describe the table
     */
    public Map<String, String> getTableSettings(String table) {
        String prefix = UpdateHandler.TABLE_PREFIX + table + ".";
        Map<String, String> settings = new HashMap<>();
        for (Map.Entry<String, String> e : properties.entrySet()) {
            if (e.getKey().regionMatches(true, 0, prefix, 0, prefix.length())) {
                settings.put(e.getKey().substring(prefix.length()), e.getValue());
            }
        }
        return settings;
    }

}
