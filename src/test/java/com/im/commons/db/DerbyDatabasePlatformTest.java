/*
 * Runs DerbyDatabasePlatform and the data source factory against embedded Derby databases in a
 * temporary directory. setUp finds a factory from the URL property, builds a data source with
 * filtered connection properties and wraps it in the platform; tearDown closes the data source.
 * The tests cover opening and shutting down a database, reading table metadata into DBTableInfo,
 * and checking for a schema through the metadata table. They also run the SQL steps of the 5.12
 * upgrade on tables laid out as they were before it.
 */
package com.im.commons.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.db.datasource.DataSourceFactory;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBConstraintInfo;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBIndexInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.ViewConfigInfo;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;

class DerbyDatabasePlatformTest {

    @TempDir
    Path dir;

    private BaseDataSource ds;
    private DerbyDatabasePlatform platform;

    @BeforeEach
    void setUp() {
        Properties props = new Properties();
        props.setProperty("database.url", "jdbc:derby:" + dir.resolve("db") + ";create=true");
        // schema.name gives filterConnectionProperties a key to drop before the properties reach
        // the driver.
        props.setProperty("schema.name", "not a connection property");
        DataSourceFactory factory = DataSourceFactory.findDataSourceFactory(props);
        ds = factory.createDataSource(props);
        ds.setConnectionProperties(ds.filterConnectionProperties(props));
        platform = new DerbyDatabasePlatform(ds);
    }

    @AfterEach
    void tearDown() throws Exception {
        // Closing the data source also shuts the Derby database down, as the lock-file check in
        // the first test shows.
        ds.close();
    }

    @Test
    void dataSourceOpensAndShutsDownTheDatabase() throws Exception {
        // A URL that no factory recognises yields null instead of an exception.
        assertNull(DataSourceFactory.findDataSourceFactory(props("jdbc:unknown:x")));
        Properties props = props("jdbc:derby:" + dir.resolve("other") + ";create=true");
        BaseDataSource other = DataSourceFactory.findDataSourceFactory(props).createDataSource(props);
        assertFalse(other.filterConnectionProperties(props).containsKey("schema.name"));
        try (Connection c = other.getConnection()) {
            // With no user given, Derby's default schema is APP.
            assertEquals("APP", c.getSchema());
        }
        // Derby keeps db.lck in the database directory while the database is booted, so the file's
        // removal after close shows the shutdown.
        assertTrue(Files.exists(dir.resolve("other/db.lck")));
        other.close();
        assertFalse(Files.exists(dir.resolve("other/db.lck")), "the database is shut down");
    }

    @Test
    void buildTableInfoReadsColumnsKeysConstraintsAndIndexes() {
        JdbcTemplate jt = platform.getJdbcTemplate();
        jt.execute("CREATE TABLE MASTER_T (ID INTEGER NOT NULL PRIMARY KEY)");
        // The primary key lists its columns in a different order from the table. The unique
        // constraint, foreign key and extra index give buildTableInfo one of each kind to read.
        jt.execute("CREATE TABLE ITEM_T (SCHEMA_ID VARCHAR(64) NOT NULL, ID VARCHAR(64) NOT NULL,"
                + " CODE CHAR(8), PRICE DECIMAL(10,2) DEFAULT 0, BIN VARCHAR(16) FOR BIT DATA,"
                + " MASTER_ID INTEGER, PRIMARY KEY (ID, SCHEMA_ID),"
                + " CONSTRAINT ITEM_T_UNIQUE UNIQUE (CODE, SCHEMA_ID),"
                + " CONSTRAINT ITEM_T_FK FOREIGN KEY (MASTER_ID) REFERENCES MASTER_T (ID))");
        jt.execute("CREATE INDEX ITEM_T_PRICE ON ITEM_T (PRICE DESC, CODE)");

        assertEquals("APP", platform.getDefaultSchemaName());
        DBTableInfo ti = platform.buildTableInfo("APP", "ITEM_T", null, null);
        // Columns come back in the order of the CREATE TABLE statement.
        assertEquals(List.of("SCHEMA_ID", "ID", "CODE", "PRICE", "BIN", "MASTER_ID"),
                ti.getColumns().stream().map(DBColInfo::getColumnName).toList());
        // Key columns follow the order of the PRIMARY KEY clause (ID, SCHEMA_ID), not the column
        // order.
        assertEquals(List.of("ID", "SCHEMA_ID"), ti.getPrimaryKeyColumns());
        // getColumn finds PRICE from the lower-case name, so the lookup ignores case.
        assertEquals("DECIMAL(10,2)", ti.getColumn("price").getColumnDefinition());
        assertEquals("CHAR(8)", ti.getColumn("CODE").getColumnDefinition());
        // For bit data the definition text has a space before the length, unlike CHAR(8) and
        // DECIMAL(10,2).
        assertEquals("VARCHAR (16) FOR BIT DATA", ti.getColumn("BIN").getColumnDefinition());
        // A VARCHAR key column maps to the TEXT primary key type.
        assertEquals(DBDatabaseInfo.PKType.TEXT, ti.getColumn("ID").getColumnType().getPrimaryKeyType());
        assertFalse(ti.getColumn("ID").isNullable());

        // The primary key does not count as a unique constraint, so only ITEM_T_UNIQUE is listed.
        assertEquals(1, ti.getUniqueConstraints().size());
        DBConstraintInfo uc = ti.getUniqueConstraints().get(0);
        assertEquals("ITEM_T_UNIQUE", uc.getConstraintName());
        assertEquals(List.of("CODE", "SCHEMA_ID"), Arrays.asList(uc.getColumns()));

        // The index is picked by name rather than by its position in the list.
        DBIndexInfo index = ti.getIndexInfo().stream()
                .filter(i -> i.getIndexName().equals("ITEM_T_PRICE")).findFirst().orElseThrow();
        assertFalse(index.isUnique());
        // Index columns keep their index order, and the DESC on PRICE does not show in the names.
        assertEquals(List.of("PRICE", "CODE"), Arrays.asList(index.getColumns()));

        DBForeignKeyInfo fk = ti.getImportedFKInfo().get(0);
        assertEquals("ITEM_T_FK", fk.getFkName());
        assertEquals("MASTER_T", fk.getPkTableName());
        assertEquals(List.of("MASTER_ID"), Arrays.asList(fk.getFkColumnNames()));
        // The foreign key read as imported on ITEM_T equals the one read as exported on MASTER_T.
        assertEquals(fk, platform.buildTableInfo("APP", "MASTER_T", null, null).getExportedFKInfo().get(0));

        // '_' is a wildcard of the metadata patterns: ITEMXT must not be taken for ITEM_T
        jt.execute("CREATE TABLE ITEMXT (A INTEGER)");
        assertNull(platform.buildTableInfo("APP", "ITEM_TX", null, null));
        // ITEMXT reports only its own single column and none of ITEM_T's.
        assertEquals(1, platform.buildTableInfo("APP", "ITEMXT", null, null).getColumns().size());
        assertTrue(Arrays.asList(platform.getTableNames("APP")).containsAll(List.of("ITEM_T", "ITEMXT")));
    }

    @Test
    void checkSchemaExistenceLooksForTheDatabaseSchemaOfTheMetadata() throws Exception {
        // Connecting as OWNER makes OWNER the default schema, so the unqualified CREATE TABLE
        // below lands there.
        DerbyDatabasePlatform owner = new DerbyDatabasePlatform(new org.springframework.jdbc.datasource.DriverManagerDataSource(
                "jdbc:derby:" + dir.resolve("db") + ";create=true", "OWNER", "secret"));
        // With no IJC_SCHEMA table visible the check throws, and the message names the schema id.
        SchemaDoesNotExistException exc = assertThrows(SchemaDoesNotExistException.class,
                () -> owner.checkSchemaExistence("S1"));
        assertTrue(exc.getMessage().contains("S1"));
        owner.getJdbcTemplate().execute("CREATE TABLE IJC_SCHEMA (SCHEMA_ID VARCHAR(64) NOT NULL PRIMARY KEY)");
        // Once the table exists the check passes, although the table holds no row for S1.
        owner.checkSchemaExistence("S1");
    }

    /**
     * The 5.7 to 5.12 steps, in the order UpgradeIJCSchema runs them, on tables of the layout
     * before the upgrade.
     */
    @Test
    void upgradeTo512ChangesTheKeyAndMovesTheViews() {
        JdbcTemplate jt = platform.getJdbcTemplate();
        // The three tables use the column layout from before the upgrade, and IJC_CUSTOM_ITEMS
        // still has ITEM_ID in its key.
        jt.execute("CREATE TABLE IJC_USER (USERNAME VARCHAR(100) NOT NULL, SCHEMA_ID VARCHAR(64) NOT NULL,"
                + " SESSION_STARTED TIMESTAMP, SCHEMA_XML CLOB, PRIMARY KEY (USERNAME, SCHEMA_ID))");
        jt.execute("CREATE TABLE IJC_CUSTOM_ITEMS (SCHEMA_ID VARCHAR(64) NOT NULL, ID VARCHAR(64) NOT NULL,"
                + " ITEM_ID VARCHAR(64) NOT NULL, GENERIC_TYPE VARCHAR(32), OWNER VARCHAR(100), DATA CLOB,"
                + " DATA_STR VARCHAR(4000), DATA_LEN INTEGER, PRIMARY KEY (SCHEMA_ID, ITEM_ID, ID))");
        jt.execute("CREATE TABLE IJC_VIEWS (SCHEMA_ID VARCHAR(64) NOT NULL, DATATREE_ID VARCHAR(64),"
                + " USERNAME VARCHAR(100), VIEW_ID VARCHAR(64) NOT NULL, VIEW_NAME VARCHAR(200),"
                + " VIEW_DESCRIPTION VARCHAR(1000), VIEW_INDEX INTEGER, IMPL_TYPE VARCHAR(200), VIEW_CONFIG CLOB,"
                + " SHARING INTEGER, PRIMARY KEY (SCHEMA_ID, VIEW_ID))");
        // Three views with sharing values 0, 1 and 2, owned by joe and ann, give the translation
        // steps one row of each kind.
        jt.update("INSERT INTO IJC_VIEWS (SCHEMA_ID, DATATREE_ID, USERNAME, VIEW_ID, VIEW_CONFIG, SHARING)"
                + " VALUES ('S', 'DT', 'joe', 'V0', '<v0/>', 0), ('S', 'DT', 'joe', 'V1', '<v1/>', 1),"
                + " ('S', 'DT', 'ann', 'V2', '<v2/>', 2)");

        // executeCommandOrNothing skips the steps without SQL
        assertNull(platform.sqlUpgradeCommand("5.12", "CHANGE_CUSTOM_ITEMS_PK1"));
        assertNull(platform.sqlUpgradeCommand("5.12", "CHANGE_CUSTOM_ITEMS_PK4"));
        for (String key : List.of("LOCK_IJC_USER", "CHANGE_CUSTOM_ITEMS_PK2", "CHANGE_CUSTOM_ITEMS_PK3")) {
            jt.execute(platform.sqlUpgradeCommand("5.12", key));
        }
        DBTableInfo items = platform.buildTableInfo("APP", "IJC_CUSTOM_ITEMS", null, null);
        // After these steps the key is (SCHEMA_ID, ID), and ITEM_ID is no longer part of it.
        assertEquals(List.of("SCHEMA_ID", "ID"), items.getPrimaryKeyColumns());

        // The sharing table is created before the copy, because the translation steps insert into
        // it.
        jt.execute(platform.sqlCreateIJCGenericsSharingTable());
        jt.execute(platform.sqlUpgradeCommand("5.12", "RENAME_VIEWS"));
        // Creating a new IJC_VIEWS succeeds only because RENAME_VIEWS moved the old table off that
        // name. The replacement is recognised by its DUMMY_COL.
        jt.execute(platform.sqlCreateFakeIJCViewsTable());
        assertNull(platform.sqlUpgradeCommand("5.12", "LOCK_FOR_DATA_COPY"));
        assertNull(platform.sqlUpgradeCommand("5.12", "UNLOCK_IJC_USER"));
        for (String key : List.of("COPY_VIEWS", "TRANSLATE_SHARING_READ", "TRANSLATE_SHARING_COPY")) {
            jt.execute(platform.sqlUpgradeCommand("5.12", key));
        }
        assertNotNull(platform.buildTableInfo("APP", "IJC_VIEWS", null, null).getColumn("DUMMY_COL"));

        // sqlDataColumn supplies the data column of the select, and its value is read back under
        // the key DATA_STR.
        List<Map<String, Object>> rows = jt.queryForList("SELECT ID, ITEM_ID, OWNER, "
                + platform.sqlDataColumn() + " FROM IJC_CUSTOM_ITEMS WHERE GENERIC_TYPE = 'VIEW' ORDER BY ID");
        // Every view is copied, whatever its sharing value.
        assertEquals(3, rows.size());
        assertEquals("V2", rows.get(2).get("ID"));
        assertEquals("ann", rows.get(2).get("OWNER"));
        // The copied data is a marshalled ViewConfigInfo that carries the view id, the data tree
        // id as parent, the owner and the original VIEW_CONFIG text.
        ViewConfigInfo v2 = InfoUtils.unmarshall((String) rows.get(2).get("DATA_STR"), ViewConfigInfo.class);
        assertEquals(List.of("V2", "DT", "ann", "<v2/>"), List.of(v2.getId(), v2.getParentItemId(), v2.getOwner(), v2.getConfig()));
        // DATA_LEN holds the character length of the stored data string.
        assertEquals(((String) rows.get(2).get("DATA_STR")).length(), rows.get(2).get("DATA_LEN"));
        // Sharing is translated for ROLE_USER: V0 (sharing 0) gets no row, V1 (sharing 1) gets
        // READ, and V2 (sharing 2) gets both READ and COPY.
        assertEquals(List.of(Map.of("CUSTOM_ITEM_ID", "V1", "PRIV", "READ"), Map.of("CUSTOM_ITEM_ID", "V2", "PRIV", "COPY"),
                Map.of("CUSTOM_ITEM_ID", "V2", "PRIV", "READ")),
                jt.queryForList("SELECT CUSTOM_ITEM_ID, PRIV FROM IJC_CUSTOM_ITEMS_SHARING"
                        + " WHERE AUTHORITY = 'ROLE_USER' ORDER BY CUSTOM_ITEM_ID, PRIV"));
    }

    /**
     * Builds properties with a URL plus the schema.name key, which is not a connection property,
     * so that filtering can be checked.
     */
    private static Properties props(String url) {
        Properties p = new Properties();
        p.setProperty("database.url", url);
        p.setProperty("schema.name", "x");
        return p;
    }
}
