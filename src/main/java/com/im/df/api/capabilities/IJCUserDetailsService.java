/*
 * Declares the users, passwords and roles of a schema as a schema service that Spring Security can
 * also load users from. Reads such as tablesExist, getPasswordDays and getAllUsers take no
 * environment, while each change takes a DFEnvironmentRW. createTables makes the user tables that
 * tablesExist checks for, and getLockable exposes a DFLockable next to these methods.
 */
package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import java.util.List;
import java.util.Map;
import org.springframework.dao.DataAccessException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * The users, passwords and roles kept in the schema.
 */
public interface IJCUserDetailsService extends UserDetailsService, SchemaServiceCapability {

    /**
     * Unlike the overload below, takes no password days and no flag that forces a password change.
     */
    UserDetails addUser(String username, String password, boolean enabled, GrantedAuthority[] authorities,
            DFEnvironmentRW env);

    /**
     * @param passwordDays the days the password is valid, -1 for ever
     */
    UserDetails addUser(String username, String password, boolean enabled, int passwordDays,
            boolean mustChangePassword, GrantedAuthority[] authorities, DFEnvironmentRW env);

    /**
     * @return true if the user tables exist
     */
    boolean tablesExist();

    void createTables(DFEnvironmentRW env);

    void deleteUser(String username, DFEnvironmentRW env);

    UserDetails updateEnabled(String username, boolean enabled, DFEnvironmentRW env);

    UserDetails updateAuthorities(String username, GrantedAuthority[] authorities, DFEnvironmentRW env);

    UserDetails updatePassword(String username, String password, DFEnvironmentRW env);

    UserDetails updatePassword(String username, String password, int passwordDays, boolean mustChangePassword,
            DFEnvironmentRW env);

    int getPasswordDays(String username);

    /**
     * Redeclared from Spring's UserDetailsService, whose contract is to throw
     * UsernameNotFoundException for an unknown name rather than return null.
     */
    @Override
    UserDetails loadUserByUsername(String username) throws UsernameNotFoundException, DataAccessException;

    DFLockable getLockable();

    /**
     * @return the roles with their descriptions
     */
    Map<GrantedAuthority, String> getAuthorities();

    List<UserDetails> getAllUsers();
}
