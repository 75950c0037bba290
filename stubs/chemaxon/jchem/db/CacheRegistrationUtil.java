/*
 * Stand-in for the outside chemistry toolkit: registers a program with the
 * structure cache of the tables of a property table. The stand-in has no structure
 * cache, so registering and unregistering change nothing.
 */
package chemaxon.jchem.db;

import chemaxon.util.ConnectionHandler;

import java.sql.SQLException;

public class CacheRegistrationUtil {

    public CacheRegistrationUtil(ConnectionHandler conh) {
    }

    public void registerCache() throws SQLException {
    }

    public void unRegisterCache() throws SQLException {
    }

}
