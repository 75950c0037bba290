package com.chemaxon.ijc.db.dao.schema.api;

import java.util.List;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * The users of the built-in database authentication (IJC_SECURITY_USERS,
 * IJC_SECURITY_AUTHORITIES).
 */
public interface IjcUserDetailsDao {

    /**
     * Adds a user.
     *
     * @param passwordDays days until the password expires; 0 or less for never
     * @param mustChangePassword whether the password counts as expired until the user changes it
     */
    void addUser(String username, String password, boolean enabled, int passwordDays,
            boolean mustChangePassword, GrantedAuthority[] authorities);

    /**
     * Follows the Spring contract: an unknown user throws UsernameNotFoundException instead of
     * returning null.
     */
    UserDetails loadUserByUsername(String username) throws UsernameNotFoundException;

    /**
     * Whether IJC_SECURITY_USERS and IJC_SECURITY_AUTHORITIES are present.
     */
    boolean tablesExist();

    /**
     * Creates the user tables that do not exist.
     */
    void createTables();

    void deleteUser(String username);

    void updateEnabled(String username, boolean enabled);

    /**
     * Replaces the authorities of the user.
     */
    void updateAuthorities(String username, GrantedAuthority[] authorities);

    /**
     * Sets the password rules of a user and, unless the password is empty, the password.
     */
    void updatePassword(String username, String password, int passwordDays, boolean mustChangePassword);

    /**
     * The user's own change of password: a new expiry date from the user's password days and no
     * forced change.
     *
     * @return false when there is no such user
     */
    boolean updatePassword(String username, String password);

    /**
     * The days a password of the user is valid, -1 when it does not expire.
     */
    int getPasswordDays(String username);

    List<UserDetails> getAllUsers();

    /**
     * Whether the user has to change the password: it is past its expiry date or a change is
     * forced. False for an unknown user.
     */
    boolean isPasswordExpired(String username);
}
