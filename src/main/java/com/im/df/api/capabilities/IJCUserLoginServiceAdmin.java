package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.support.DFServiceConfiguration;
import com.im.ijcs.api.util.DFUser;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;

/**
 * The administration of the logins and of the security configuration of a schema.
 */
public interface IJCUserLoginServiceAdmin extends IJCUserLoginService {

    /**
     * @return the user that holds the lock of schema editing, or null
     */
    String findCurrentDDLLockOwner();

    /**
     * @return true if the user was known and is deleted
     */
    boolean deleteUser(String username);

    void logoutUser(String username);

    /**
     * @return the stored security configuration, or null
     */
    DFServiceConfiguration getSecurityConfig();

    /**
     * Removes the stored configuration, after which getSecurityConfig returns null.
     */
    void deleteSecurityConfig(DFEnvironmentRW env);

    /**
     * Stores the configuration in place of the current one; the change is made through the
     * environment.
     */
    void updateSecurityConfig(DFServiceConfiguration config, DFEnvironmentRW env);

    /**
     * @return the configurations a new security configuration can start from
     */
    DFServiceConfiguration[] getSecurityConfigTemplates();

    DFLockable getLockable();

    /**
     * Checks the credentials of the token.
     */
    DFUser authenticateUser(Authentication token) throws BadCredentialsException;

    /**
     * Adds the named user only when it is not yet known.
     */
    void addUserIfAbsent(String username);

    /**
     * @return true if the users are checked against the user table of the schema
     */
    boolean isUsingDbAuthentication();
}
