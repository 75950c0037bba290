/*
 * Opens a Derby schema through DBImplSchemaProvider with anonymous and password logins, checks the
 * security templates found on the classpath, and checks that a remote database is refused without
 * a licence. The helpers forward to Hosts; openAs steps the states and answers the login with the
 * given user and password, or with none when both are null. Each opening test takes an open lock
 * on the provider, builds a silent environment on it, and releases the lock after closing the
 * schema. The tests expect connected to give 1 while a session is open and 0 after it closes.
 */
package com.im.df.impl.db.sprovider;

import static org.junit.jupiter.api.Assertions.*;

import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.DerbyDatabasePlatform;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.commons.sharing.Roles;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.support.DFServiceConfiguration;
import com.im.df.api.DFSchemaProvider.StepInfo;
import com.im.df.api.sprovider.options.UpgradeConfirmationOptions;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.df.impl.db.persist.IJCUserLoginServiceAdminImpl;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.impl.ddl.DDLServiceImpl;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.util.NbBundle;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * A host opens a Derby schema through DBImplSchemaProvider and steps its states until the schema
 * is active, then closes it.
 */
class SchemaOpeningTest {

    @TempDir
    Path dir;

    private Properties props(boolean local) {
        return Hosts.props(dir, local);
    }

    private static DBImplSchemaProvider.PropsProvider over(Properties p) {
        return Hosts.over(p);
    }

    /** Steps the states until the schema is open or a step fails, logging in with the user. */
    private static StepInfo open(DFSchemaProvider sp, DFEnvironmentRW env, String user, String password) {
        return Hosts.openAs(sp, env, user, password);
    }

    private void storeSchema() {
        Hosts.storeSchema(dir);
    }

    private Integer connected(String user) {
        return Hosts.connected(dir, user);
    }

    @Test
    void opensANewDatabaseAnonymouslyClosesAndReopens() throws Exception {
        DFSchemaProvider sp = DBImplSchemaProvider.createSchemaProvider(over(props(true)));
        DFLock lock = sp.getLockable().obtainLock("open");
        DFEnvironmentRW env = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock);
        // Null user and password log in anonymously, and the session counts as admin.
        StepInfo last = open(sp, env, null, null);
        assertNotNull(sp.getSchema(), () -> "stopped in " + sp.getState().getName() + ": " + last.getMessage());
        assertEquals("S1", sp.getSchema().getId());
        assertEquals(1, connected("admin"));
        sp.closeSchema(env);
        assertNull(sp.getSchema());
        // Closing returns the provider to its initial state, so the same provider and lock serve
        // the second open.
        assertTrue(sp.getState().isInitial());
        assertEquals(0, connected("admin"));

        // the metadata stored by the first open is reused, and the closed session does not block
        StepInfo again = open(sp, env, null, null);
        assertNotNull(sp.getSchema(), () -> "stopped in " + sp.getState().getName() + ": " + again.getMessage());
        sp.closeSchema(env);
        lock.release();
    }

    @Test
    void storedDatabaseSecurityChecksThePassword() throws Exception {
        // Stores the schema, the database-security template and user alice with password secret,
        // encoded by the delegating encoder, enabled, with roles USER and ADMIN.
        storeSchema();
        DerbyDatabasePlatform platform = new DerbyDatabasePlatform(
                new DriverManagerDataSource("jdbc:derby:" + dir.resolve("db")));
        Hosts.storeSecurity(dir, "database-security-template.xml");
        IjcSchemaDaoFactory.getInstance().createIjcUserDetailsDao(platform).addUser("alice",
                PasswordEncoderFactories.createDelegatingPasswordEncoder().encode("secret"), true, -1, false,
                new GrantedAuthority[]{Roles.USER, Roles.ADMIN});

        DFSchemaProvider sp = DBImplSchemaProvider.createSchemaProvider(over(props(true)));
        DFLock lock = sp.getLockable().obtainLock("open");
        DFEnvironmentRW env = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock);
        // A wrong password fails the step with Spring Security's Bad credentials message and
        // leaves the provider in the connected-to-database state, from which the login is offered
        // again.
        StepInfo wrong = open(sp, env, "alice", "guess");
        assertFalse(wrong.isSuccessful());
        assertTrue(wrong.getMessage().contains("Bad credentials"), wrong.getMessage());
        assertNull(sp.getSchema());
        assertEquals(NbBundle.getMessage(ConnectedToDBState.class, "LBL_ConnectedToDBStateName", "Test schema"),
                sp.getState().getName(), "the login dialog is offered again");

        // From that same state, the right password opens the schema.
        StepInfo right = open(sp, env, "alice", "secret");
        assertNotNull(sp.getSchema(), () -> "stopped in " + sp.getState().getName() + ": " + right.getMessage());
        assertEquals(1, connected("alice"));
        sp.closeSchema(env);
        lock.release();
    }

    @Test
    void nineSecurityTemplatesDefineAnAuthenticationManager() {
        // create=true makes Derby create the database, since nothing was stored before this test.
        DerbyDatabasePlatform platform = new DerbyDatabasePlatform(
                new DriverManagerDataSource("jdbc:derby:" + dir.resolve("db") + ";create=true"));
        // Exactly nine templates are expected; each is parsed as Spring bean XML into a bean
        // factory, without creating any bean, and must define authenticationManager.
        DFServiceConfiguration[] templates = new IJCUserLoginServiceAdminImpl("S1", platform).getSecurityConfigTemplates();
        assertEquals(9, templates.length);
        for (DFServiceConfiguration t : templates) {
            assertNotNull(t, "every template is on the classpath");
            DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
            new XmlBeanDefinitionReader(beans).loadBeanDefinitions(
                    new ByteArrayResource(t.getAsText().getBytes(StandardCharsets.UTF_8)));
            assertTrue(beans.containsBeanDefinition("authenticationManager"), t.getDescription());
        }
    }

    @Test
    void remoteDatabaseNeedsLicence() {
        // props(false) describes a database that isn't local.
        DFSchemaProvider sp = DBImplSchemaProvider.createSchemaProvider(over(props(false)));
        DFLock lock = sp.getLockable().obtainLock("open");
        DFEnvironmentRW env = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock);
        // The first step succeeds; the second fails the licence check and drops back to the
        // initial state.
        assertTrue(sp.proceedToNextState(env).isSuccessful());
        StepInfo info = sp.proceedToNextState(env);
        assertFalse(info.isSuccessful());
        assertTrue(info.getMessage().contains(NbBundle.getMessage(PropsReadState.class, "MSG_InvalidLicense")));
        assertTrue(sp.getState().isInitial());
        assertNull(sp.getSchema());
        // The refused step left no database directory behind.
        assertFalse(Files.exists(dir.resolve("db")), "no database may be created");
        lock.release();
    }
}
