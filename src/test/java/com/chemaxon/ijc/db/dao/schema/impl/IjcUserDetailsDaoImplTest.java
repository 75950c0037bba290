/*
 * Exercises the user-details DAO against a fresh Derby database in a temporary directory. Each
 * test starts from tables created in setUp, then adds users through the DAO and reads them back.
 * One test follows a user's roles and enabled flag through updates and deletion. The other checks
 * how the day count, the forced-change flag, a stored expiry timestamp and password changes decide
 * isPasswordExpired.
 */
package com.chemaxon.ijc.db.dao.schema.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.chemaxon.ijc.db.dao.TestPlatforms;
import com.im.commons.db.DatabasePlatformX;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.chemaxon.ijc.db.dao.schema.api.IjcUserDetailsDao;
import com.im.commons.sharing.Roles;

import java.nio.file.Path;
import java.sql.Timestamp;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

class IjcUserDetailsDaoImplTest {

    /**
     * JUnit supplies a new empty directory for each test, so every test gets its own Derby
     * database.
     */
    @TempDir
    Path dir;

    private DatabasePlatformX platform;
    private IjcUserDetailsDao dao;

    @BeforeEach
    void setUp() {
        platform = TestPlatforms.derby(dir);
        dao = IjcSchemaDaoFactory.getInstance().createIjcUserDetailsDao(platform);
        // The tables must be absent before createTables, which proves the database is new and that
        // tablesExist sees the change.
        assertFalse(dao.tablesExist());
        dao.createTables();
        assertTrue(dao.tablesExist());
    }

    @Test
    void userIsReadWithItsRoles() {
        // The arguments after the password are the enabled flag, the password day count, the
        // forced-change flag and the roles, as the later assertions on each of them show.
        dao.addUser("bob", "secret", true, -1, false, new GrantedAuthority[]{Roles.USER, Roles.EDIT_DATA});
        UserDetails bob = dao.loadUserByUsername("bob");
        assertEquals("secret", bob.getPassword());
        assertTrue(bob.isEnabled());
        // Roles are compared as sets, so the order in which the store returns them does not
        // matter.
        assertEquals(Set.of(Roles.USER, Roles.EDIT_DATA), Set.copyOf(bob.getAuthorities()));

        // updateAuthorities replaces the roles rather than adding to them, so only ADMIN remains.
        dao.updateAuthorities("bob", new GrantedAuthority[]{Roles.ADMIN});
        dao.updateEnabled("bob", false);
        bob = dao.loadUserByUsername("bob");
        assertEquals(Set.of(Roles.ADMIN), Set.copyOf(bob.getAuthorities()));
        assertFalse(bob.isEnabled());
        assertEquals(1, dao.getAllUsers().size());

        dao.deleteUser("bob");
        // Once the user is deleted, loadUserByUsername throws rather than returning null.
        assertThrows(UsernameNotFoundException.class, () -> dao.loadUserByUsername("bob"));
    }

    @Test
    void passwordExpiresAfterItsDaysOrWhenAChangeIsForced() {
        dao.addUser("never", "p", true, -1, false, new GrantedAuthority[0]);
        dao.addUser("forced", "p", true, -1, true, new GrantedAuthority[0]);
        dao.addUser("dated", "p", true, 30, false, new GrantedAuthority[0]);
        // Only the forced-change flag expires a password at once. A day count of 30 starts a
        // period that has not yet run out, and -1 gives no expiry here.
        assertFalse(dao.isPasswordExpired("never"));
        assertTrue(dao.isPasswordExpired("forced"));
        assertFalse(dao.isPasswordExpired("dated"));
        assertEquals(30, dao.getPasswordDays("dated"));
        assertEquals(-1, dao.getPasswordDays("never"));

        // The DAO has no call that sets the expiry time, so plain SQL moves the column one second
        // into the past. "dated" then expires although its day count is unchanged.
        platform.getJdbcTemplate().update("UPDATE IJC_SECURITY_USERS SET PASSWORD_EXPIRES = ? WHERE USERNAME = ?",
                new Timestamp(System.currentTimeMillis() - 1000), "dated");
        assertTrue(dao.isPasswordExpired("dated"));

        // the user's own change starts a new period and ends a forced change
        assertTrue(dao.updatePassword("dated", "q"));
        assertTrue(dao.updatePassword("forced", "q"));
        assertFalse(dao.isPasswordExpired("dated"));
        assertFalse(dao.isPasswordExpired("forced"));
        // updatePassword reports false for a name with no row instead of throwing.
        assertFalse(dao.updatePassword("nobody", "q"));

        // an empty password changes only the rules
        dao.updatePassword("never", "", -1, true);
        // The forced flag passed with the empty password now expires "never", while its stored
        // password stays "p".
        assertTrue(dao.isPasswordExpired("never"));
        assertEquals("p", dao.loadUserByUsername("never").getPassword());
    }
}
