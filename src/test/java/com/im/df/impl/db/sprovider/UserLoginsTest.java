/*
 * Opens two schema providers on one stored schema as two database users. An admin login service
 * from its own Spring context then logs one user out, deletes that login and adds another, and
 * each step is checked against the login list and the Derby tables. Users must exist through the
 * user-details service before either open. Bob opens first in editable mode, so he holds the DDL
 * lock that the admin finds. Schema logging is switched on so that the final query of IJC_LOG
 * finds a login and a logout row for each user.
 */
package com.im.df.impl.db.sprovider;

import static org.junit.jupiter.api.Assertions.*;

import com.im.commons.progress.DFLock;
import com.im.commons.sharing.Roles;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.capabilities.IJCUserDetailsService;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.capabilities.IJCUserLoginServiceAdmin;
import com.im.df.api.support.DFUserLoginInfo;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.df.impl.db.persist.IJCUserLoginServiceEx;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.security.core.GrantedAuthority;

/**
 * Two users of a schema with database users: the login list, an admin logging another user out
 * and deleting the login, and the audit rows of logins and logouts. The admin login service is
 * built as the schema's Spring context builds it (the licence that would offer it is refused).
 */
class UserLoginsTest {

    @TempDir
    Path dir;

    /**
     * Opens a new provider as the given user with password pw. Login options get the name and
     * password, DDL mode options get an editable schema, and any other option is accepted as it
     * is. The lock is handed back through a one-element array because the caller needs it later to
     * close the schema.
     */
    private DFSchemaProvider open(Properties props, String user, DFLock[] lock) {
        DFSchemaProvider sp = DBImplSchemaProvider.createSchemaProvider(Hosts.over(props));
        lock[0] = sp.getLockable().obtainLock("open");
        Hosts.open(sp, Hosts.env(lock[0]), opts -> {
            if (opts instanceof UsernamePasswdOpts) {
                ((UsernamePasswdOpts) opts).setUsername(user);
                ((UsernamePasswdOpts) opts).setPassword("pw");
            } else if (opts instanceof DDLModeSelectionStateOpts) {
                ((DDLModeSelectionStateOpts) opts).setSchemaEditable(true);
            }
            return true;
        });
        // A null schema means the open failed, and the user name becomes the failure message.
        assertNotNull(sp.getSchema(), user);
        return sp;
    }

    @Test
    void adminLogsOutAndDeletesAnotherUsersLoginAndTheAuditRowsAreWritten() throws Exception {
        Hosts.storeSchema(dir);
        Hosts.storeSecurity(dir, "database-security-template.xml");
        Properties props = Hosts.props(dir, true);
        // Switched on so that the audit rows checked at the end are written.
        props.setProperty("schema.logging", "true");
        ApplicationContext ctx = Hosts.context(props);
        IJCUserDetailsService users = ctx.getBean("userDetailsService", IJCUserDetailsService.class);
        DFLock usersLock = users.getLockable().obtainLock("users");
        // bob gets EDIT_SCHEMA and alice ADMIN, and one users lock covers both adds.
        users.addUser("bob", "pw", true, new GrantedAuthority[]{Roles.USER, Roles.EDIT_SCHEMA}, Hosts.env(usersLock));
        users.addUser("alice", "pw", true, new GrantedAuthority[]{Roles.USER, Roles.ADMIN}, Hosts.env(usersLock));

        DFLock[] bobLock = new DFLock[1];
        DFLock[] aliceLock = new DFLock[1];
        DFSchemaProvider bob = open(props, "bob", bobLock);
        DFSchemaProvider alice = open(props, "alice", aliceLock);
        IJCUserLoginService logins = DIFUtilities.findCapability(bob.getSchema(), IJCUserLoginService.class);
        // Only connected logins are kept, and they are expected in the order alice, bob.
        assertEquals(List.of("alice", "bob"), logins.getAllLogins().stream().filter(DFUserLoginInfo::isConnected)
                .map(DFUserLoginInfo::getUsername).toList());

        // the admin service of the context, for alice as DDLModeSelectionState makes it
        IJCUserLoginServiceAdmin admin = ctx.getBean("userLoginServiceAdmin", IJCUserLoginServiceAdmin.class);
        ((IJCUserLoginServiceEx) admin).injectWhoAmI("alice", new GrantedAuthority[]{Roles.USER, Roles.ADMIN});
        // bob opened first in editable mode, so he is the owner of the DDL lock.
        assertEquals("bob", admin.findCurrentDDLLockOwner());
        admin.logoutUser("bob");
        // After the logout, bob has no connection left and the DDL lock has no owner.
        assertEquals(0, Hosts.connected(dir, "bob"));
        assertNull(admin.findCurrentDDLLockOwner());
        JdbcTemplate db = new JdbcTemplate(new DriverManagerDataSource("jdbc:derby:" + dir.resolve("db")));
        assertEquals(0, db.queryForObject("SELECT COUNT(*) FROM IJC_ITEM_INVENTORY", Integer.class), "bob's DDL lock is released");
        // The delete returns true, and the login can no longer be found.
        assertTrue(admin.deleteUser("bob"));
        assertNull(admin.getLogin("bob"));

        // The second call adds nothing, as the list then holds carol only once, after alice.
        admin.addUserIfAbsent("carol");
        admin.addUserIfAbsent("carol");
        assertFalse(admin.getLogin("carol").isConnected());
        assertEquals(List.of("alice", "carol"), admin.getAllLogins().stream().map(DFUserLoginInfo::getUsername).toList());

        // bob's close comes after his login was logged out and deleted, yet a logout row for him
        // is still expected.
        alice.closeSchema(Hosts.env(aliceLock[0]));
        bob.closeSchema(Hosts.env(bobLock[0]));
        // Rows are sorted by user and then by time, so each user's login row comes before the
        // logout row.
        assertEquals(List.of("alice User logged in", "alice User logged out", "bob User logged in", "bob User logged out"),
                db.queryForList("SELECT USERNAME || ' ' || OPERATION FROM IJC_LOG WHERE SCHEMA_ID = 'S1'"
                        + " ORDER BY USERNAME, LOG_TIME", String.class));
    }
}
