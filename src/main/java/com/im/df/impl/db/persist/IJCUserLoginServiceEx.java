/*
 * Internal extension of the login service contract. A user identity must be injected with
 * injectWhoAmI before the other methods, which then log that user in or out and take or release
 * the schema DDL lock. Allowed roles and transactions are declared through Spring annotations, and
 * invalidate is exposed so owners can switch a service off.
 */
package com.im.df.impl.db.persist;

import com.im.df.api.capabilities.SchemaServiceCapability;

import org.springframework.security.access.annotation.Secured;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.transaction.annotation.Transactional;

public interface IJCUserLoginServiceEx extends SchemaServiceCapability {

    public void injectWhoAmI(String username, GrantedAuthority[] roles);

    @Secured({"ROLE_USER", "ROLE_EDIT_DATA", "ROLE_EDIT_SCHEMA", "ROLE_ADMIN", "ROLE_EXPORT_DATA",
        "ROLE_EDIT_SCRIPT"})
    @Transactional
    public void loginMe();

    @Secured({"ROLE_USER", "ROLE_EDIT_DATA", "ROLE_EDIT_SCHEMA", "ROLE_ADMIN", "ROLE_EXPORT_DATA",
        "ROLE_EDIT_SCRIPT"})
    @Transactional
    public void logoutMe();

    /**
     * Only schema editors and administrators may take or release the DDL lock.
     */
    @Secured({"ROLE_EDIT_SCHEMA", "ROLE_ADMIN"})
    @Transactional
    public void lockSchemaDDL();

    @Secured({"ROLE_EDIT_SCHEMA", "ROLE_ADMIN"})
    @Transactional
    public void unlockSchemaDDL();

    public void invalidate();
}
