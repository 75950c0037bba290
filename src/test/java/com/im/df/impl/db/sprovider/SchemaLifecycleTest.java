/*
 * Drives DBImplSchemaProvider through whole sessions on a local Derby schema: a second session of
 * the same user, schema-edit mode without a licence, deletion, and init scripts run on connect and
 * disconnect. The helpers forward to Hosts. open keeps stepping states while its predicate holds,
 * so a test can stop on an options type, set choices on it and resume with another open. Each test
 * obtains an open lock, builds its environment on it, and closes the schema and releases the lock
 * at the end. Lock rows are read straight from IJC_ITEM_INVENTORY.
 */
package com.im.df.impl.db.sprovider;

import java.util.ArrayList;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.SchemaInfo;
import static org.junit.jupiter.api.Assertions.*;

import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.im.commons.db.DerbyDatabasePlatform;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.DFSchemaProvider;
import com.im.commons.sharing.Roles;
import com.im.df.api.DFSchemaProvider.StepInfo;
import com.im.df.api.capabilities.IJCUserLoginServiceAdmin;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.sprovider.options.UpgradeConfirmationOptions;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.impl.ddl.DDLServiceImpl;
import com.im.ijcs.impl.util.DFUserImpl;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.util.NbBundle;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * A host opens, reopens, closes and deletes a local Derby schema through DBImplSchemaProvider.
 */
class SchemaLifecycleTest {

    /**
     * Each test gets a fresh directory, and with it a fresh database at db inside it.
     */
    @TempDir
    Path dir;

    private Properties props() {
        return Hosts.props(dir, true);
    }

    private static DBImplSchemaProvider.PropsProvider over(Properties p) {
        return Hosts.over(p);
    }

    /** Steps the states until the schema is open, a step fails or the options are of the given type. */
    private static StepInfo open(DFSchemaProvider sp, DFEnvironmentRW env, Class<?> stopAt) {
        // The predicate answers false for the stop type, which halts stepping with those options
        // in the current state; a null stopAt never stops.
        return Hosts.open(sp, env, opts -> stopAt == null || !stopAt.isInstance(opts));
    }

    private DerbyDatabasePlatform storeSchema() {
        return Hosts.storeSchema(dir);
    }

    private Integer connected(String user) {
        return Hosts.connected(dir, user);
    }

    private List<String> ddlLockOwners() {
        // Reads the owners of item locks of schema S1 straight from the database; while a schema
        // is open in edit mode, its user owns one row.
        return new JdbcTemplate(new DriverManagerDataSource("jdbc:derby:" + dir.resolve("db")))
                .queryForList("SELECT OWNER FROM IJC_ITEM_INVENTORY WHERE SCHEMA_ID = ?", String.class, "S1");
    }

    private static DFEnvironmentRW env(DFLock lock) {
        // An environment with no progress output, bound to the given lock.
        return EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock);
    }

    @Test
    void secondSessionOfTheSameUserIsOpenedAfterTheFirstIsLoggedOut() {
        // Two providers over the same properties act as two sessions of the anonymous admin user.
        DFSchemaProvider first = DBImplSchemaProvider.createSchemaProvider(over(props()));
        DFLock lock1 = first.getLockable().obtainLock("open");
        open(first, env(lock1), null);
        assertEquals("Test schema", first.getSchema().getName());

        DFSchemaProvider second = DBImplSchemaProvider.createSchemaProvider(over(props()));
        DFLock lock2 = second.getLockable().obtainLock("open");
        DFEnvironmentRW env2 = env(lock2);
        // The second open stops on the already-logged options, and the step reports failure with a
        // message naming admin.
        StepInfo refused = open(second, env2, AlreadyLoggedStateOpts.class);
        assertNull(second.getSchema());
        assertFalse(refused.isSuccessful());
        assertTrue(refused.getMessage().contains("admin"), refused.getMessage());
        assertInstanceOf(AlreadyLoggedStateOpts.class, second.getState().getOptions());

        // without confirmation the state stays
        assertFalse(second.proceedToNextState(env2).isSuccessful());
        assertInstanceOf(AlreadyLoggedStateOpts.class, second.getState().getOptions());

        ((AlreadyLoggedStateOpts) second.getState().getOptions()).setLogoutConfirmed(true);
        // Once the logout is confirmed, the step succeeds and opening resumes.
        assertTrue(second.proceedToNextState(env2).isSuccessful());
        StepInfo last = open(second, env2, null);
        assertNotNull(second.getSchema(), () -> "stopped in " + second.getState().getName() + ": " + last.getMessage());
        assertEquals("S1", second.getSchema().getId());
        // Only one admin session counts as connected, because confirming logged the first one out.
        assertEquals(1, connected("admin"));

        second.closeSchema(env2);
        // Closing the second session brings the count to zero; the first is then closed and both
        // locks are released.
        assertEquals(0, connected("admin"));
        first.closeSchema(env(lock1));
        lock2.release();
        lock1.release();
    }

    @Test
    void schemaEditModeWithoutLicenceOpensTheSchemaReadOnly() {
        DFSchemaProvider sp = DBImplSchemaProvider.createSchemaProvider(over(props()));
        DFLock lock = sp.getLockable().obtainLock("open");
        DFEnvironmentRW env = env(lock);
        // Stops where the choice of edit mode is offered.
        open(sp, env, DDLModeSelectionStateOpts.class);
        Object opts = sp.getState().getOptions();
        assertInstanceOf(DDLModeSelectionStateOpts.class, opts, "the anonymous admin has every role, so the choice is offered");
        DDLModeSelectionStateOpts mode = (DDLModeSelectionStateOpts) opts;
        assertFalse(mode.isSchemaEditable());
        assertTrue(mode.getCurrentlyLoggedUsers().isEmpty());
        // This test depends on neither edit-schema nor admin being licensed in the test setup.
        assertFalse(SproviderUtils.isRoleLicensed(Roles.EDIT_SCHEMA));
        assertFalse(SproviderUtils.isRoleLicensed(Roles.ADMIN));

        // Choosing edit mode anyway still opens the schema, but read-only.
        mode.setSchemaEditable(true);
        StepInfo last = open(sp, env, null);
        DFSchema schema = sp.getSchema();
        assertNotNull(schema, () -> "stopped in " + sp.getState().getName() + ": " + last.getMessage());
        // Edit locks and the DDL lock test are refused with IllegalStateException, and the
        // user-administration capability is absent.
        assertThrows(IllegalStateException.class, () -> schema.getLockable().obtainLock("edit"));
        assertThrows(IllegalStateException.class, () -> DBLockingUtilities.testDDLLock(schema, env));
        assertTrue(schema.getCapabilities().stream().noneMatch(c -> c instanceof IJCUserLoginServiceAdmin),
                "no user administration without the licence");
        assertEquals(List.of("admin"), ddlLockOwners(), "the schema-edit lock is taken");
        sp.closeSchema(env);
        assertEquals(List.of(), ddlLockOwners(), "closing releases it");
        lock.release();
    }

    @Test
    void deletingTheSchemaNeedsTheLicenceAndAnOpenSchema() {
        // Stores S1 with its entity E1, which must still exist after the refused deletion.
        DerbyDatabasePlatform platform = storeSchema();
        DFSchemaProvider sp = DBImplSchemaProvider.createSchemaProvider(over(props()));
        DFLock lock = sp.getLockable().obtainLock("open");
        DFEnvironmentRW env = env(lock);
        // deleteSchema throws IOException while no schema is open.
        assertThrows(IOException.class, () -> sp.deleteSchema(env, false), "nothing is open");

        open(sp, env, null);
        assertNotNull(sp.getSchema());
        // without the licence the schema is read without DDL rights, so its lock is refused
        IllegalStateException refused = assertThrows(IllegalStateException.class, () -> sp.deleteSchema(env, true));
        assertEquals(NbBundle.getMessage(DBSchemaImpl.class, "MSG_NoDDLRole"), refused.getMessage());
        // Reads the model straight through DDLServiceImpl, as admin with only the USER role, to
        // show that E1 is still there.
        assertEquals(List.of("E1"), new DDLServiceImpl("S1", platform)
                .getModel(new DFUserImpl("admin", List.of(Roles.USER)), false, null)
                .getSchemaInfo().getEntities().stream().map(e -> e.getId()).toList());
        assertNotNull(sp.getSchema(), "the schema stays open");
        sp.closeSchema(env);
        lock.release();
    }

    /**
     * Replaces the schema's extended properties with a set that holds only the init script, keeps
     * id, name, description and performance mode, and applies the result as an updateSchema
     * operation. No other extended property is carried into the new info.
     */
    private static void storeInitScript(DDLServiceImpl ddl, String script) {
        SchemaInfo old = ddl.getSchemaInfo();
        SchemaInfo nue = new SchemaInfo(old.getId(), old.getName(), old.getDescription(), old.getPerformanceMode(),
                InfoUtils.mapToProps(Map.of("XATTR_SCHEMA_INIT_SCRIPT", script)));
        ddl.performOperation(OperationDefinitionFactory.updateSchema("S1", old, nue), null);
    }

    @Test
    void initScriptRunsOnConnectAndOnDisconnectAndABrokenOneOnlyGivesAMessage() {
        // Stores the schema and keeps a DDL service on it, so the init script can be changed
        // between the two opens.
        DDLServiceImpl ddl = new DDLServiceImpl("S1", storeSchema());
        // The system property and CALLS are global and outlive a test, so both are cleared before
        // recording starts.
        System.clearProperty("initlog");
        RecordingInitHandler.CALLS.clear();
        // on_connect sets initlog to name the user and schema id, and on_disconnect appends to it;
        // the registered handler records the same events in CALLS.
        storeInitScript(ddl, "on_connect = { schema, user -> System.setProperty('initlog', 'connect ' + user + ' to ' + schema.id) }\n"
                + "on_disconnect = { schema, user -> System.setProperty('initlog', System.getProperty('initlog') + ', disconnect') }");
        DFSchemaProvider sp = DBImplSchemaProvider.createSchemaProvider(over(props()));
        DFLock lock = sp.getLockable().obtainLock("open");
        open(sp, env(lock), null);
        assertNotNull(sp.getSchema());
        // After opening, both the script and the handler have seen admin connect to S1.
        assertEquals("connect admin to S1", System.getProperty("initlog"));
        assertEquals(List.of("connect admin"), RecordingInitHandler.CALLS);
        sp.closeSchema(env(lock));
        assertEquals("connect admin to S1, disconnect", System.getProperty("initlog"));
        assertEquals(List.of("connect admin", "disconnect admin"), RecordingInitHandler.CALLS);

        // Stores a script that doesn't parse, then steps the same provider again after the close.
        storeInitScript(ddl, "on_connect = {");
        List<String> states = new ArrayList<>();
        // At most 30 steps, so the loop always ends; each step must succeed, and the state names
        // passed are kept for the check below.
        for (int i = 0; i < 30 && sp.getSchema() == null; i++) {
            states.add(sp.getState().getName());
            assertTrue(sp.proceedToNextState(env(lock)).isSuccessful(), sp.getState().getName());
        }
        assertNotNull(sp.getSchema(), "the schema opens after the message");
        // The failure state is among the names, so the broken script produced a message state
        // rather than a failed step.
        assertTrue(states.contains(NbBundle.getMessage(RunInitScriptState.class, "TITLE_RunInitScriptFailure")), states.toString());
        sp.closeSchema(env(lock));
        lock.release();
    }

    /** The init handler registered for the tests: records its calls. */
    public static final class RecordingInitHandler implements com.im.df.api.support.DFSchemaInitHandler {

        /**
         * Static, so the test reads the same list whatever instance the registration creates; the
         * copy-on-write list lets the assertions compare a snapshot while handlers add to it.
         */
        static final List<String> CALLS = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Override
        public void onConnect(com.im.df.api.ddl.DFSchema schema, String username) {
            CALLS.add("connect " + username);
        }

        @Override
        public void onDisconnect(com.im.df.api.ddl.DFSchema schema, String username) {
            CALLS.add("disconnect " + username);
        }
    }
}
