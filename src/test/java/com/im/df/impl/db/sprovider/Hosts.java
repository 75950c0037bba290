package com.im.df.impl.db.sprovider;

import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.im.commons.db.DerbyDatabasePlatform;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.DFSchemaProvider.StepInfo;
import com.im.df.api.sprovider.options.UpgradeConfirmationOptions;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.impl.ddl.DDLServiceImpl;
import com.google.common.collect.ImmutableMap;
import com.im.commons.base.ThreadContext;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.df.impl.db.persist.IJCUserLoginServiceAdminImpl;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Predicate;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * What the tests of the schema provider do as its host: the connection properties of a Derby
 * schema S1 in a folder, stepping the states, and the stored schema.
 */
public final class Hosts {

    /**
     * Holds static helpers only.
     */
    private Hosts() {
    }

    /**
     * Every helper here uses the same layout: the Derby database in folder db under dir, schema id
     * S1. create=true lets the first open make the database.
     */
    public static Properties props(Path dir, boolean local) {
        Properties p = new Properties();
        p.setProperty("schema.id", "S1");
        p.setProperty("schema.name", "Test schema");
        p.setProperty("database.local", Boolean.toString(local));
        p.setProperty("database.url", "jdbc:derby:" + dir.resolve("db") + ";create=true");
        p.setProperty("database.username", "APP");
        p.setProperty("database.password", "APP");
        return p;
    }

    /**
     * Each read gets a fresh copy, so whatever the provider changes reaches neither p nor later
     * reads; rewritten properties are dropped.
     */
    public static DBImplSchemaProvider.PropsProvider over(Properties p) {
        return new DBImplSchemaProvider.PropsProvider() {
            @Override
            public Properties readProperties() {
                Properties copy = new Properties();
                copy.putAll(p);
                return copy;
            }

            @Override
            public void rewriteProperties(Properties props, List<String> databases) {
            }
        };
    }

    /**
     * Steps the states until the schema is open, a step fails, or {@code answer} (which fills in
     * the options of a state) returns false; upgrades are confirmed.
     */
    public static StepInfo open(DFSchemaProvider sp, DFEnvironmentRW env, Predicate<Object> answer) {
        StepInfo info = null;
        // At most 30 steps; if they run out, the schema is still null and the last step's info is
        // returned.
        for (int i = 0; i < 30 && sp.getSchema() == null; i++) {
            Object opts = sp.getState().getOptions();
            // The answer sees a state's options before the step; returning false gives back the
            // previous step's info, or null when no step has run yet.
            if (!answer.test(opts)) {
                return info;
            }
            // Upgrades are confirmed after the answer, so an answer can still stop before one.
            if (opts instanceof UpgradeConfirmationOptions) {
                ((UpgradeConfirmationOptions) opts).confirmUpgrade();
            }
            info = sp.proceedToNextState(env);
            // A missing result ends the stepping, like a failed step.
            if (info == null || !info.isSuccessful()) {
                return info;
            }
        }
        return info;
    }

    /** Steps the states until the schema is open or a step fails, logging in to the schema as the user. */
    static StepInfo openAs(DFSchemaProvider sp, DFEnvironmentRW env, String user, String password) {
        return open(sp, env, opts -> {
            if (opts instanceof UsernamePasswdOpts && ((UsernamePasswdOpts) opts).getType() == ConnectType.IJC) {
                ((UsernamePasswdOpts) opts).setUsername(user);
                ((UsernamePasswdOpts) opts).setPassword(password);
            }
            return true;
        });
    }

    static DFEnvironmentRW env(DFLock lock) {
        return EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock);
    }

    /** Stores schema S1 with one entity, as a host creating a new schema does. */
    public static DerbyDatabasePlatform storeSchema(Path dir) {
        // The metadata tables must exist before the DDL runs, and the table comes before the
        // entity, which refers to it by t.getID().
        DerbyDatabasePlatform platform = new DerbyDatabasePlatform(
                new DriverManagerDataSource("jdbc:derby:" + dir.resolve("db") + ";create=true"));
        IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform).createDatabaseArtifacts();
        OperationDefinition t = OperationDefinitionFactory.addTableSetStd("S1", "APP", "COMPOUNDS", "ID", "NAME VARCHAR(100)");
        new DDLServiceImpl("S1", platform).performOperations(List.of(t,
                OperationDefinitionFactory.addEntity("S1", "E1", t.getID(), null, "ID", "F-E1",
                        "IJC_Default_Implementation_v1_DBEntityStandard", "Compounds", null, Map.of())), null);
        return platform;
    }

    static Integer connected(Path dir, String user) {
        // No create=true, so the database must already exist; queryForObject throws when the user
        // has no row for S1.
        JdbcTemplate db = new JdbcTemplate(new DriverManagerDataSource("jdbc:derby:" + dir.resolve("db")));
        return db.queryForObject("SELECT CONNECTED FROM IJC_USER WHERE USERNAME = ? AND SCHEMA_ID = ?",
                Integer.class, user, "S1");
    }

    /** Stores one of the security templates as the schema's security configuration. */
    static void storeSecurity(Path dir, String template) throws IOException {
        // Stored as it is, with no addresses rewritten.
        String xml = new String(Hosts.class.getClassLoader().getResourceAsStream("META-INF/spring/" + template)
                .readAllBytes(), StandardCharsets.UTF_8);
        IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(new DerbyDatabasePlatform(
                new DriverManagerDataSource("jdbc:derby:" + dir.resolve("db") + ";create=true")))
                .updateSecurityInfo("S1", "S1", IJCUserLoginServiceAdminImpl.PERSISTENCE_KEY, xml,
                        new String[]{template, "text/xml"});
    }

    /** The Spring context of the schema, built as PropsReadState builds it when the schema is opened. */
    static ApplicationContext context(Properties p) throws Exception {
        // The data source is built first and put in the thread context as BaseDataSource while the
        // context is read.
        BaseDataSource ds = DataSourceManager.getInstance().createDataSource(p).getDataSource();
        return ThreadContext.callInContext(() -> SproviderUtils.readApplicationContext(p, DFEnvironmentRO.DEV_NULL, null),
                ImmutableMap.<Class<?>, Object>of(BaseDataSource.class, ds));
    }
}
