/*
 * Tests user administration for a schema whose security configuration keeps users in the schema
 * database. setUp stores the schema and a security template in a temporary directory, builds the
 * Spring context from the properties, takes the userDetailsService bean, and holds a users lock
 * whose environment every change is passed. The tests add, change and delete users, create the
 * security tables where they are missing, and change a user's own password through the
 * capabilities of an opened schema.
 */
package com.im.df.impl.db.sprovider;

import static org.junit.jupiter.api.Assertions.*;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.sharing.Roles;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.capabilities.IJCRolesInfoService;
import com.im.df.api.capabilities.IJCUserDetailsService;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.capabilities.IJCUserLoginServiceAdmin;
import com.im.df.api.capabilities.UpdatePasswordService;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.df.impl.db.persist.IJCUserDetailsServiceImpl;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.openide.util.NbBundle;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * Users, roles and passwords of a schema whose security configuration keeps the users in the
 * schema database. The user administration is built as the schema's Spring context builds it (the
 * licence that would offer it on the open schema is refused).
 */
class UserAdministrationTest {

    @TempDir
    Path dir;

    private Properties props;
    private ApplicationContext ctx;
    private IJCUserDetailsService users;
    private DFLock lock;
    private DFEnvironmentRW env;

    @BeforeEach
    void setUp() throws Exception {
        Hosts.storeSchema(dir);
        Hosts.storeSecurity(dir, "database-security-template.xml");
        props = Hosts.props(dir, true);
        ctx = Hosts.context(props);
        users = ctx.getBean("userDetailsService", IJCUserDetailsService.class);
        // The lock is held for the whole test; changes made with an environment that has no lock
        // are refused, as the delete below shows.
        lock = users.getLockable().obtainLock("users");
        env = Hosts.env(lock);
    }

    @Test
    void adminAddsChangesAndDeletesUsers() {
        PasswordEncoder encoder = ctx.getBean("passwordEncoder", PasswordEncoder.class);
        users.addUser("bob", "pw1", true, new GrantedAuthority[]{Roles.USER}, env);
        UserDetails bob = users.loadUserByUsername("bob");
        // The stored password is encoded, and the context's passwordEncoder bean matches it
        // against the plain text.
        assertNotEquals("pw1", bob.getPassword());
        assertTrue(encoder.matches("pw1", bob.getPassword()));
        // A user added without an expiry reports -1 password days.
        assertEquals(-1, users.getPasswordDays("bob"));

        users.updateEnabled("bob", false, env);
        // get(0) is this user because it is the only one; the list is empty after the delete.
        assertFalse(users.getAllUsers().get(0).isEnabled());
        users.updateEnabled("bob", true, env);
        users.updateAuthorities("bob", new GrantedAuthority[]{Roles.USER, Roles.EDIT_DATA}, env);
        users.updatePassword("bob", "pw2", 30, false, env);
        bob = users.getAllUsers().get(0);
        assertTrue(bob.isEnabled());
        assertEquals(Set.of(Roles.USER, Roles.EDIT_DATA), Set.copyOf(bob.getAuthorities()));
        assertTrue(encoder.matches("pw2", bob.getPassword()));
        assertEquals(30, users.getPasswordDays("bob"));

        assertThrows(IllegalStateException.class, () -> users.deleteUser("bob", Hosts.env(null)), "no change without the lock");
        users.deleteUser("bob", env);
        assertThrows(UsernameNotFoundException.class, () -> users.loadUserByUsername("bob"));
        assertEquals(List.of(), users.getAllUsers());
    }

    @Test
    void createTablesOnADatabaseWithoutThemAndPasswordsHashedWithoutAConfiguredEncoder() throws Exception {
        // the database accounts' configuration names no password encoder
        Hosts.storeSecurity(dir, "database-built-in-security-template.xml");
        IJCUserDetailsService accounts = Hosts.context(props).getBean("userDetailsService", IJCUserDetailsService.class);
        DFEnvironmentRW accountsEnv = Hosts.env(accounts.getLockable().obtainLock("users"));
        // The Derby database is reached directly, and its security tables are dropped, so
        // tablesExist must report false before createTables.
        JdbcTemplate db = new JdbcTemplate(new DriverManagerDataSource("jdbc:derby:" + dir.resolve("db")));
        db.execute("DROP TABLE IJC_SECURITY_AUTHORITIES");
        db.execute("DROP TABLE IJC_SECURITY_USERS");
        assertFalse(accounts.tablesExist());
        accounts.createTables(accountsEnv);
        assertTrue(accounts.tablesExist());
        accounts.addUser("bob", "pw", true, new GrantedAuthority[]{Roles.USER}, accountsEnv);
        // Without a configured encoder the password is still hashed, and it is stored with the
        // {bcrypt} prefix.
        assertTrue(accounts.loadUserByUsername("bob").getPassword().startsWith("{bcrypt}"));
    }

    @Test
    void usersChangeTheirOwnPasswordOnTheOpenSchema() {
        users.addUser("bob", "old", true, new GrantedAuthority[]{Roles.USER, Roles.ADMIN}, env);
        // A schema provider over the same properties is opened as the user just added, under its
        // own open lock.
        DFSchemaProvider sp = DBImplSchemaProvider.createSchemaProvider(Hosts.over(props));
        DFLock open = sp.getLockable().obtainLock("open");
        Hosts.openAs(sp, Hosts.env(open), "bob", "old");
        DFSchema schema = sp.getSchema();
        assertNotNull(schema);
        // without the licence the admin capabilities are not offered; those of every user are
        assertNull(DIFUtilities.findCapability(schema, IJCUserLoginServiceAdmin.class));
        assertNull(DIFUtilities.findCapability(schema, IJCUserDetailsService.class));
        assertEquals("bob", DIFUtilities.findCapability(schema, IJCUserLoginService.class).whoAmI());
        // The roles service lists the four roles, each with a description that is not blank, and
        // the same map as the administration service.
        Map<GrantedAuthority, String> roles = DIFUtilities.findCapability(schema, IJCRolesInfoService.class).getAuthorities();
        assertEquals(Set.of(Roles.USER, Roles.EDIT_DATA, Roles.EDIT_SCHEMA, Roles.ADMIN), roles.keySet());
        assertTrue(roles.values().stream().noneMatch(String::isBlank), roles.toString());
        assertEquals(roles, users.getAuthorities());

        UpdatePasswordService mine = DIFUtilities.findCapability(schema, UpdatePasswordService.class);
        assertFalse(mine.isMyPasswordExpired());
        // A wrong old password throws IllegalArgumentException with the bundle's
        // MSG_InvalidOldPasswd message, and the password stays unchanged.
        IllegalArgumentException wrong = assertThrows(IllegalArgumentException.class,
                () -> mine.updateMyPassword("guess".toCharArray(), "new".toCharArray()));
        assertEquals(NbBundle.getMessage(IJCUserDetailsServiceImpl.class, "MSG_InvalidOldPasswd"), wrong.getMessage());
        mine.updateMyPassword("old".toCharArray(), "new".toCharArray());
        assertTrue(ctx.getBean("passwordEncoder", PasswordEncoder.class).matches("new", users.loadUserByUsername("bob").getPassword()));

        // the admin forces a change without setting a password
        users.updatePassword("bob", "", 0, true, env);
        assertTrue(mine.isMyPasswordExpired());
        // The schema is closed with the open lock's environment before that lock is released.
        sp.closeSchema(Hosts.env(open));
        open.release();
    }
}
