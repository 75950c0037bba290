/*
 * Tests three DAOs from the same factory on a fresh embedded Derby database, with the metadata
 * tables created before each test. The user login DAO adds, connects, disconnects and deletes
 * users per schema. The item inventory DAO keeps the rows that mark a schema editing lock per item
 * and owner. The logging DAO writes invocation rows and can drop and recreate its tables.
 */
package com.chemaxon.ijc.db.dao.schema.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.chemaxon.ijc.db.dao.TestPlatforms;
import com.im.commons.db.DatabasePlatformX;
import com.chemaxon.ijc.db.dao.schema.api.IjcItemInventoryDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcItemInventoryDto;
import com.chemaxon.ijc.db.dao.schema.api.IjcLoggingDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.chemaxon.ijc.db.dao.schema.api.IjcUserDto;
import com.chemaxon.ijc.db.dao.schema.api.IjcUserLoginDao;

import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IjcLoginInventoryLogDaoTest {

    @TempDir
    Path dir;

    private DatabasePlatformX platform;
    /**
     * The shared factory instance builds every DAO in these tests.
     */
    private final IjcSchemaDaoFactory factory = IjcSchemaDaoFactory.getInstance();

    @BeforeEach
    void setUp() {
        platform = TestPlatforms.derby(dir);
        // The DAOs write into the metadata tables, so these are created first.
        factory.createIjcMetadataDao(platform).createDatabaseArtifacts();
    }

    @Test
    void loginIsWrittenAndReadBack() {
        // The schema row is inserted directly so the login rows can refer to s1 and return its
        // XML.
        platform.getJdbcTemplate().update("INSERT INTO IJC_SCHEMA (SCHEMA_ID, SCHEMA_NAME, DATA) VALUES (?, ?, ?)",
                "s1", "Schema", "<schema id='s1'/>");
        IjcUserLoginDao dao = factory.createIjcUserLoginDao(platform);
        dao.addUser("bob", "s1");
        // A user who has only been added is not connected.
        assertFalse(dao.getLogin("bob", "s1").get().isConnected());

        dao.login("bob", "s1");
        // Login also works for a user not added before, which is why two logins are counted for
        // s1.
        dao.login("ann", "s1");
        IjcUserDto bob = dao.getLogin("bob", "s1").get();
        assertTrue(bob.isConnected());
        // Logging in records a session start time.
        assertNotNull(bob.getSessionStartedTime());
        // The login carries the DATA of its schema row.
        assertEquals("<schema id='s1'/>", bob.getSchemaXml());
        assertEquals(2, dao.getAllLogins("s1").size());

        dao.logout("bob", "s1");
        bob = dao.getLogin("bob", "s1").get();
        // Logging out clears both the connected flag and the session start time.
        assertFalse(bob.isConnected());
        assertNull(bob.getSessionStartedTime());
        List<String> connected = new java.util.ArrayList<>();
        // Lists only connected users across all schemas, which after the logout leaves just the
        // second user.
        dao.getCurrentLoginsAllSchemas().forEach(u -> connected.add(u.getUsername()));
        assertEquals(List.of("ann"), connected);

        // The first delete reports a removed row, the second finds nothing and returns false, and
        // the lookup afterwards is empty.
        assertTrue(dao.deleteUser("bob", "s1"));
        assertFalse(dao.deleteUser("bob", "s1"));
        assertFalse(dao.getLogin("bob", "s1").isPresent());
    }

    @Test
    void lockRowIsWrittenAndRemoved() {
        IjcItemInventoryDao dao = factory.createIjcItemInventoryDao(platform);
        dao.addUserInventory(new IjcItemInventoryDto("s1", "s1", "bob", "SCHEMA_EDITING_LOCK", null));
        // A second lock row, for a different item and owner, in the same schema.
        dao.addUserInventory(new IjcItemInventoryDto("s1", "other", "ann", "SCHEMA_EDITING_LOCK", null));

        // The lookup by item and type finds only the row for item s1.
        List<? extends IjcItemInventoryDto> rows = dao.getUserInventoryForItem("s1", "s1", "SCHEMA_EDITING_LOCK");
        assertEquals(1, rows.size());
        assertEquals("bob", rows.get(0).getOwner());
        assertNotNull(dao.getUserInventory("s1", "s1", "bob", "SCHEMA_EDITING_LOCK"));
        // Lookup by owner as well: the other user's row is on another item, so nothing is found.
        assertNull(dao.getUserInventory("s1", "s1", "ann", "SCHEMA_EDITING_LOCK"));

        dao.removeUserInventory("s1", "s1", "bob", "SCHEMA_EDITING_LOCK");
        assertTrue(dao.getUserInventoryForItem("s1", "s1", "SCHEMA_EDITING_LOCK").isEmpty());
    }

    @Test
    void logRowIsWrittenAndTablesRecreated() {
        IjcLoggingDao dao = factory.createIjcLoggingDao(platform);
        // A fixed timestamp, so the value read back can be compared exactly.
        Timestamp time = new Timestamp(1_000_000L);
        dao.logInvocation("id-1", 5L, time, "User logged in", "bob", "s1");

        // queryForMap requires exactly one row, so this also checks that one call writes one row.
        Map<String, Object> row = platform.getJdbcTemplate().queryForMap("SELECT * FROM IJC_LOG");
        assertEquals("id-1", row.get("LOG_ID"));
        assertEquals("bob", row.get("USERNAME"));
        assertEquals(5L, row.get("DURATION"));
        assertEquals(time, row.get("LOG_TIME"));
        assertEquals("s1", row.get("SCHEMA_ID"));
        assertEquals("User logged in", row.get("OPERATION"));

        // Dropping and recreating the tables leaves the log empty.
        dao.deleteTables();
        dao.createTables();
        assertEquals(0, platform.getJdbcTemplate().queryForObject("SELECT COUNT(*) FROM IJC_LOG", Integer.class));
    }
}
