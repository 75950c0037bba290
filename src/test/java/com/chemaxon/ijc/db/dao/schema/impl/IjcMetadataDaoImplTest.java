/*
 * Tests the metadata DAO on a fresh embedded Derby database, where setUp builds only the DAO and
 * each test decides which tables exist. It covers: creating the tables once and idempotently with
 * a version row and role rows; dropping every table; reading back stored, unknown and absent
 * versions; storing, replacing and deleting security info; adding the missing columns to an older
 * views table; and recreating the authority tables.
 */
package com.chemaxon.ijc.db.dao.schema.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.chemaxon.ijc.db.dao.TestPlatforms;
import com.im.commons.db.DatabasePlatformX;
import com.chemaxon.ijc.db.dao.schema.api.IjcMetadataDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaVersion;
import com.im.commons.sharing.Roles;

import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;

class IjcMetadataDaoImplTest {

    @TempDir
    Path dir;

    private DatabasePlatformX platform;
    private IjcMetadataDao dao;

    @BeforeEach
    void setUp() {
        platform = TestPlatforms.derby(dir);
        // No tables are created here, so one test can start from an older views table it makes
        // itself.
        dao = IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform);
    }

    @Test
    void createsTheTablesOnceWithVersionAndRoles() {
        dao.createDatabaseArtifacts();
        JdbcTemplate jdbc = platform.getJdbcTemplate();
        // A row added between the two calls shows whether the second call keeps existing data.
        jdbc.update("INSERT INTO IJC_SCHEMA (SCHEMA_ID, SCHEMA_NAME) VALUES (?, ?)", "s1", "Schema");

        // The second call must not recreate or refill the tables: the schema row survives and the
        // version table still holds a single row.
        dao.createDatabaseArtifacts();

        // Built directly to reach existingTables, which is used to compare against every known
        // table name.
        assertTrue(new IjcMetadataDaoImpl(platform).existingTables().containsAll(IjcTables.names()));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM IJC_SCHEMA", Integer.class));
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM IJC_SCHEMA_VERSION", Integer.class));
        assertEquals(IjcSchemaVersion.getCurrentSoftwareVersion(), dao.getDBSchemaVersion());
        // Exactly the four roles are stored, and the admin role has at least one entry.
        assertEquals(Set.of(Roles.ADMIN, Roles.EDIT_SCHEMA, Roles.EDIT_DATA, Roles.USER), dao.getAuthorities().keySet());
        assertFalse(dao.getAuthorities().get(Roles.ADMIN).isEmpty());
    }

    @Test
    void dropRemovesEveryTable() {
        dao.createDatabaseArtifacts();
        dao.dropDatabaseArtifacts();
        assertTrue(new IjcMetadataDaoImpl(platform).existingTables().isEmpty());
    }

    @Test
    void storedVersionIsReadBackAndUnknownTextIsUnknown() {
        dao.createDatabaseArtifacts();
        dao.setSchemaVersionInDB(IjcSchemaVersion.VER_5_12);
        assertEquals(IjcSchemaVersion.VER_5_12, dao.getDBSchemaVersion());
        // Version text that matches no known version reads as UNKNOWN, while a table with no row
        // reads as INITIAL.
        platform.getJdbcTemplate().update("UPDATE IJC_SCHEMA_VERSION SET VERSION = ?", "VER_99");
        assertEquals(IjcSchemaVersion.UNKNOWN, dao.getDBSchemaVersion());
        platform.getJdbcTemplate().update("DELETE FROM IJC_SCHEMA_VERSION");
        assertEquals(IjcSchemaVersion.INITIAL, dao.getDBSchemaVersion());
    }

    @Test
    void securityInfoIsStoredReplacedAndDeleted() {
        dao.createDatabaseArtifacts();
        assertNull(dao.getSecurityInfo("s1", "s1", "SECURITY_CONFIGURATION"));
        // The second update replaces the first, and the result is the content followed by the two
        // strings passed with it.
        dao.updateSecurityInfo("s1", "s1", "SECURITY_CONFIGURATION", "<beans/>", new String[]{"first", "text/xml"});
        dao.updateSecurityInfo("s1", "s1", "SECURITY_CONFIGURATION", "<beans></beans>", new String[]{"second", "text/xml"});
        assertArrayEquals(new String[]{"<beans></beans>", "second", "text/xml"},
                dao.getSecurityInfo("s1", "s1", "SECURITY_CONFIGURATION"));
        // Another schema and item has nothing stored.
        assertNull(dao.getSecurityInfo("s2", "s2", "SECURITY_CONFIGURATION"));
        dao.deleteSecurityInfo("s1", "s1", "SECURITY_CONFIGURATION");
        assertNull(dao.getSecurityInfo("s1", "s1", "SECURITY_CONFIGURATION"));
    }

    @Test
    void viewsTableGetsTheMissingColumns() {
        // An older views table with only the two id columns.
        platform.getJdbcTemplate().execute("CREATE TABLE IJC_VIEWS (SCHEMA_ID VARCHAR(64), VIEW_ID VARCHAR(64))");
        // Returns true when it adds columns and false once nothing is missing. The insert with
        // SHARING then relies on that column now existing.
        assertTrue(dao.upgradeIJCViewsTable());
        assertFalse(dao.upgradeIJCViewsTable());
        platform.getJdbcTemplate().update("INSERT INTO IJC_VIEWS (SCHEMA_ID, VIEW_ID, SHARING) VALUES (?, ?, ?)", "s", "v", 1);
    }

    @Test
    void authorityTablesAreRecreatedWithTheRoles() {
        dao.createDatabaseArtifacts();
        // With the role rows deleted, dropping and recreating the two tables is expected to refill
        // all four roles.
        platform.getJdbcTemplate().update("DELETE FROM IJC_AUTHORITIES");
        String[] tables = {"IJC_AUTHORITIES", "IJC_USER"};
        dao.dropAuthorityTables(tables);
        dao.createAuthorityTables(tables);
        assertEquals(4, dao.getAuthorities().size());
    }
}
