package com.im.ijcs.impl.ddl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.im.commons.db.DerbyDatabasePlatform;
import com.im.commons.db.JChemTableUpdater;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

class JChemTableManagerImplTest {

    @TempDir
    Path dir;

    @Test
    void propertyTableNeedsNoUpgradeAndTheCallerClosesTheConnection() throws SQLException {
        JChemTableManagerImpl manager = new JChemTableManagerImpl(
                new DerbyDatabasePlatform(new DriverManagerDataSource("jdbc:derby:" + dir.resolve("db") + ";create=true")));
        // as UpgradeJChemIterator.findNext and clean
        JChemTableUpdater updater = manager.createJChemTableUpdater(manager.getDBItemsCache().getDefaultSchema(), "JCP");
        assertFalse(updater.hasMoreActions());
        assertEquals("APP.JCP", updater.getConnectionHandler().getPropertyTable());
        assertThrows(IllegalStateException.class, () -> updater.performNextAction(null));
        Connection con = updater.getConnectionHandler().getConnection();
        updater.getConnectionHandler().close();
        assertTrue(con.isClosed());
    }
}
