/*
 * Opens Derby schemas whose metadata or database version is older than the code expects, and one
 * whose security policy uses database accounts. Each test stores schema S1, rewrites tables or the
 * stored version into an older form, then steps DBImplSchemaProvider through its states. It then
 * checks what was offered and what the data looks like after the upgrade. The open helper records
 * the classes of the options met on the way without stopping. In one test NewerEngineDriver takes
 * the place of the registered Derby driver, so the engine looks newer than the database, and the
 * test puts the original driver back at the end.
 */
package com.im.df.impl.db.sprovider;

import static org.junit.jupiter.api.Assertions.*;

import com.chemaxon.ijc.db.dao.schema.api.IjcMetadataDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaVersion;
import com.im.commons.db.DerbyDatabasePlatform;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.commons.sharing.Roles;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.DFSchemaProvider.StepInfo;
import com.im.df.api.ddl.DFView;
import com.im.df.api.sprovider.options.UpgradeConfirmationOptions;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.impl.ddl.DDLServiceImpl;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.openide.util.NbBundle;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;

/**
 * A host opens Derby schemas whose stored metadata needs an upgrade or whose security policy is
 * the database account.
 */
class SchemaUpgradeTest {

    @TempDir
    Path dir;

    private Properties props() {
        return Hosts.props(dir, true);
    }

    private static DBImplSchemaProvider.PropsProvider over(Properties p) {
        return Hosts.over(p);
    }

    /** Steps the states until the schema is open or a step fails; the classes of the options seen are added to the list. */
    private static StepInfo open(DFSchemaProvider sp, DFEnvironmentRW env, List<Class<?>> seen) {
        // The predicate always returns true, so stepping never stops on options; only the classes
        // of non-null options are recorded.
        return Hosts.open(sp, env, opts -> {
            if (opts != null) {
                seen.add(opts.getClass());
            }
            return true;
        });
    }

    private DerbyDatabasePlatform storeSchema() {
        return Hosts.storeSchema(dir);
    }

    private JdbcTemplate db() {
        // A new template on the same database file for each call, used for direct SQL in setup and
        // checks.
        return new JdbcTemplate(new DriverManagerDataSource("jdbc:derby:" + dir.resolve("db")));
    }

    /** The declared length of IJC_SECURITY_USERS.PASSWORD, read from the Derby catalog. */
    private int passwordLength() {
        // Reads the column's type from Derby's system catalog and keeps only its digits:
        // VARCHAR(50) gives 50. The length is the only part of such a type that has digits, so the
        // result is that length.
        String type = db().queryForObject("SELECT C.COLUMNDATATYPE FROM SYS.SYSCOLUMNS C JOIN SYS.SYSTABLES T"
                + " ON C.REFERENCEID = T.TABLEID WHERE T.TABLENAME = ? AND C.COLUMNNAME = ?",
                (rs, row) -> rs.getObject(1).toString(), "IJC_SECURITY_USERS", "PASSWORD");
        return Integer.parseInt(type.replaceAll("\\D", ""));
    }

    @Test
    void metadataOfVersion141117IsUpgradedAfterConfirmationAndOpens() {
        DerbyDatabasePlatform platform = storeSchema();
        // 14.11.17 had a PASSWORD column shorter than the 100 characters its upgrade step sets
        JdbcTemplate db = db();
        // Recreates the security users table with a 50-character PASSWORD column and marks the
        // metadata as version 14.11.17, so opening needs the upgrade.
        db.execute("DROP TABLE IJC_SECURITY_USERS");
        db.execute("CREATE TABLE IJC_SECURITY_USERS (USERNAME VARCHAR(100) NOT NULL, PASSWORD VARCHAR(50),"
                + " ENABLED SMALLINT, PASSWORD_EXPIRES TIMESTAMP, PASSWORD_DAYS INTEGER, MUST_CHANGE SMALLINT,"
                + " PRIMARY KEY (USERNAME))");
        IjcMetadataDao dao = IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform);
        dao.setSchemaVersionInDB(IjcSchemaVersion.VER_14_11_17);
        assertEquals(50, passwordLength());

        DFSchemaProvider sp = DBImplSchemaProvider.createSchemaProvider(over(props()));
        DFLock lock = sp.getLockable().obtainLock("open");
        DFEnvironmentRW env = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock);
        List<Class<?>> seen = new ArrayList<>();
        StepInfo last = open(sp, env, seen);
        // The metadata upgrade options appeared along the way, and stepping went on through them.
        assertTrue(seen.contains(UpgradeIJCSchemaOpts.class), seen::toString);
        assertNotNull(sp.getSchema(), () -> "stopped in " + sp.getState().getName() + ": " + last.getMessage());
        // After opening, the stored version is 20.05.19 and PASSWORD has the length the upgrade
        // sets.
        assertEquals(IjcSchemaVersion.VER_20_05_19, dao.getDBSchemaVersion());
        assertEquals(100, passwordLength());
        sp.closeSchema(env);
        lock.release();
    }

    @Test
    void aUserWithoutTheAdminRoleIsToldThatAnAdministratorMustUpgrade() throws Exception {
        DerbyDatabasePlatform platform = storeSchema();
        Hosts.storeSecurity(dir, "database-security-template.xml");
        // carol has only the USER role, yet the 14.11.17 version set below demands an upgrade.
        IjcSchemaDaoFactory.getInstance().createIjcUserDetailsDao(platform).addUser("carol",
                PasswordEncoderFactories.createDelegatingPasswordEncoder().encode("pw"), true, -1, false,
                new GrantedAuthority[]{Roles.USER});
        IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform).setSchemaVersionInDB(IjcSchemaVersion.VER_14_11_17);

        DFSchemaProvider sp = DBImplSchemaProvider.createSchemaProvider(over(props()));
        DFLock lock = sp.getLockable().obtainLock("open");
        StepInfo last = Hosts.openAs(sp, Hosts.env(lock), "carol", "pw");
        // The login ends with the message that an administrator must upgrade, and no schema opens.
        assertEquals(NbBundle.getMessage(UpgradeIJCSchema.class, "MSG_UpgradeIJCSchema_Admin"), last.getMessage());
        assertNull(sp.getSchema());
        lock.release();
    }

    @Test
    void aViewOfVersion57IsACustomItemAfterTheUpgrade() {
        DerbyDatabasePlatform platform = storeSchema();
        // A data tree DT on entity E1 gives the views a parent.
        new DDLServiceImpl("S1", platform).performOperation(
                OperationDefinitionFactory.addDataTree("S1", "E1", "DT", "Tree", "tree", null, null), null);
        JdbcTemplate db = db();
        // Replaces IJC_VIEWS with an older layout that has no DUMMY_COL. It then inserts view V
        // with type IJC_Default_Implementation_v1_GridView and a name containing &, and view V2
        // with type grid and sharing 2. Last, it marks the metadata as version 5.7.
        db.execute("DROP TABLE IJC_VIEWS");
        db.execute("CREATE TABLE IJC_VIEWS (SCHEMA_ID VARCHAR(64) NOT NULL, DATATREE_ID VARCHAR(64),"
                + " USERNAME VARCHAR(100), VIEW_ID VARCHAR(64) NOT NULL, VIEW_NAME VARCHAR(200),"
                + " VIEW_DESCRIPTION VARCHAR(1000), VIEW_INDEX INTEGER, IMPL_TYPE VARCHAR(200), VIEW_CONFIG CLOB,"
                + " SHARING INTEGER, PRIMARY KEY (SCHEMA_ID, VIEW_ID))");
        db.update("INSERT INTO IJC_VIEWS VALUES ('S1', 'DT', 'joe', 'V', 'Grid & more', NULL, 1,"
                + " 'IJC_Default_Implementation_v1_GridView', '<grid/>', 1)");
        db.update("INSERT INTO IJC_VIEWS VALUES ('S1', 'DT', 'joe', 'V2', 'Copy me', NULL, 2, 'grid', '<grid/>', 2)");
        IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform).setSchemaVersionInDB(IjcSchemaVersion.VER_5_7);

        DFSchemaProvider sp = DBImplSchemaProvider.createSchemaProvider(over(props()));
        DFLock lock = sp.getLockable().obtainLock("open");
        DFEnvironmentRW env = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock);
        StepInfo last = open(sp, env, new ArrayList<>());
        assertNotNull(sp.getSchema(), () -> "stopped in " + sp.getState().getName() + ": " + last.getMessage());
        DFView view = sp.getSchema().getDataTrees().findItemById("DT").getViews().findItemById("V");
        // V keeps its name and configuration through the upgrade, and V2 is still found.
        assertEquals("Grid & more", view.getName());
        assertEquals("<grid/>", view.getItemContent().getConfiguration());
        assertNotNull(sp.getSchema().getDataTrees().findItemById("DT").getViews().findItemById("V2"));
        // The upgrade adds DUMMY_COL to IJC_VIEWS in Derby's APP schema.
        assertNotNull(platform.buildTableInfo("APP", "IJC_VIEWS", null, null).getColumn("DUMMY_COL"));
        sp.closeSchema(env);
        lock.release();
    }

    @Test
    void databaseAccountPolicyOpensWithTheDatabaseUser() throws Exception {
        DerbyDatabasePlatform platform = storeSchema();
        // Stores the database-built-in security template as S1's security configuration.
        String template = new String(getClass().getClassLoader()
                .getResourceAsStream("META-INF/spring/database-built-in-security-template.xml").readAllBytes(),
                StandardCharsets.UTF_8);
        IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform).updateSecurityInfo("S1", "S1",
                "SECURITY_CONFIGURATION", template, new String[]{"database accounts", "text/xml"});
        // the password stored here is not the database password: the database checked that one
        IjcSchemaDaoFactory.getInstance().createIjcUserDetailsDao(platform).addUser("APP", "unused", true, -1,
                false, new GrantedAuthority[]{Roles.USER, Roles.ADMIN});

        DFSchemaProvider sp = DBImplSchemaProvider.createSchemaProvider(over(props()));
        DFLock lock = sp.getLockable().obtainLock("open");
        DFEnvironmentRW env = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock);
        List<Class<?>> seen = new ArrayList<>();
        StepInfo last = open(sp, env, seen);
        // No user-and-password options appear, and IJC_USER shows APP connected to S1.
        assertFalse(seen.contains(UsernamePasswdOpts.class), "no login dialog is offered");
        assertNotNull(sp.getSchema(), () -> "stopped in " + sp.getState().getName() + ": " + last.getMessage());
        assertEquals(1, db().queryForObject("SELECT CONNECTED FROM IJC_USER WHERE USERNAME = ? AND SCHEMA_ID = ?",
                Integer.class, "APP", "S1"));
        sp.closeSchema(env);
        lock.release();
    }

    /**
     * Stands in for the Derby driver: it records the URLs it connects to and, while newerEngine is
     * set, reports an engine one minor version above the database's data dictionary, as a newer
     * Derby engine on an older database does.
     */
    private static final class NewerEngineDriver implements Driver {

        /**
         * The real Derby driver; every call other than connect goes straight to it.
         */
        private final Driver derby;
        /**
         * URLs of the successful connects in order, which the test reads to see whether
         * upgrade=true was asked for.
         */
        private final List<String> urls = new ArrayList<>();
        /**
         * volatile, so the proxies on any thread see a change made by the test thread.
         */
        private volatile boolean newerEngine = true;

        NewerEngineDriver(Driver derby) {
            this.derby = derby;
        }

        @Override
        public Connection connect(String url, Properties info) throws SQLException {
            // Derby returns null for a URL it doesn't take, and the wrapper passes that on, as
            // DriverManager expects of a driver.
            Connection c = derby.connect(url, info);
            if (c == null) {
                return null;
            }
            // Only connections that were actually made are recorded.
            urls.add(url);
            // Wraps the connection in a dynamic proxy; while newerEngine is set, any call whose
            // result is DatabaseMetaData gets a second proxy.
            return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{Connection.class},
                    (proxy, m, args) -> {
                        Object r = invoke(c, m, args);
                        if (newerEngine && r instanceof DatabaseMetaData) {
                            DatabaseMetaData md = (DatabaseMetaData) r;
                            // That proxy raises only getDatabaseMinorVersion by one, so a database
                            // at minor version 14 reports 15; all other calls reach the real
                            // metadata.
                            return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{DatabaseMetaData.class},
                                    (p2, m2, a2) -> "getDatabaseMinorVersion".equals(m2.getName())
                                            ? md.getDatabaseMinorVersion() + 1 : invoke(md, m2, a2));
                        }
                        return r;
                    });
        }

        /**
         * Calls the real method and rethrows the cause of an InvocationTargetException, so callers
         * see the original SQLException and not the reflection wrapper.
         */
        private static Object invoke(Object target, java.lang.reflect.Method m, Object[] args) throws Throwable {
            try {
                return m.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        @Override
        public boolean acceptsURL(String url) throws SQLException {
            return derby.acceptsURL(url);
        }

        @Override
        public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) throws SQLException {
            return derby.getPropertyInfo(url, info);
        }

        @Override
        public int getMajorVersion() {
            return derby.getMajorVersion();
        }

        @Override
        public int getMinorVersion() {
            return derby.getMinorVersion();
        }

        @Override
        public boolean jdbcCompliant() {
            return derby.jdbcCompliant();
        }

        @Override
        public Logger getParentLogger() {
            // Returns the global logger, not Derby's.
            return Logger.getGlobal();
        }
    }

    @Test
    void olderDerbyDatabaseIsReopenedWithUpgradeAfterConfirmation() throws Exception {
        storeSchema();
        // Looks up the Derby driver for the database URL, then swaps in the wrapper, so every
        // DriverManager connect, db() included, goes through it.
        Driver derby = DriverManager.getDriver("jdbc:derby:" + dir.resolve("db"));
        NewerEngineDriver driver = new NewerEngineDriver(derby);
        DriverManager.deregisterDriver(derby);
        DriverManager.registerDriver(driver);
        try {
            DFSchemaProvider sp = DBImplSchemaProvider.createSchemaProvider(over(props()));
            DFLock lock = sp.getLockable().obtainLock("open");
            DFEnvironmentRW env = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock);
            // Steps at most ten times until the Derby upgrade options are offered, and each step
            // must succeed.
            for (int i = 0; i < 10 && !(sp.getState().getOptions() instanceof UpgradeDerbyDbOpts); i++) {
                assertTrue(sp.proceedToNextState(env).isSuccessful());
            }
            UpgradeDerbyDbOpts opts = (UpgradeDerbyDbOpts) sp.getState().getOptions();
            assertNotNull(opts, "the Derby upgrade is offered");
            // The offered database version is the real data dictionary version; the engine version
            // differs because the minor number is raised.
            String dd = db().queryForObject("VALUES SYSCS_UTIL.SYSCS_GET_DATABASE_PROPERTY('DataDictionaryVersion')",
                    String.class);
            assertEquals(dd, opts.getDatabaseVersion());
            assertNotEquals(dd, opts.getEngineVersion());
            // No connect so far has asked for an upgrade.
            assertTrue(driver.urls.stream().allMatch(u -> !u.contains("upgrade=true")), driver.urls::toString);

            // Stepping without confirmation fails and keeps the same options object.
            StepInfo unconfirmed = sp.proceedToNextState(env);
            assertFalse(unconfirmed.isSuccessful());
            assertSame(opts, sp.getState().getOptions(), "without confirmation the state stays");

            // The wrapper stops raising the version before the reopen, and then the upgrade is
            // confirmed.
            driver.newerEngine = false;
            opts.confirmUpgrade();
            // the confirmed state logs the first session out and starts again from the initial state
            assertTrue(sp.proceedToNextState(env).isSuccessful());
            assertTrue(sp.getState().isInitial());
            // Clearing the list leaves only the URLs of the reopen; each must ask for upgrade=true
            // and none may carry upgrade=false.
            driver.urls.clear();
            StepInfo last = open(sp, env, new ArrayList<>());
            assertNotNull(sp.getSchema(), () -> "stopped in " + sp.getState().getName() + ": " + last.getMessage());
            assertFalse(driver.urls.isEmpty());
            assertTrue(driver.urls.stream().allMatch(u -> u.contains(";upgrade=true") && !u.contains("upgrade=false")),
                    driver.urls::toString);
            sp.closeSchema(env);
            lock.release();
        } finally {
            // The original driver is put back even when the test fails, so later tests connect
            // through plain Derby.
            DriverManager.deregisterDriver(driver);
            DriverManager.registerDriver(derby);
        }
    }
}
