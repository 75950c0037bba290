/*
 * Provides the password-update service; Spring @Secured limits callers to the listed user roles.
 */
package com.im.df.impl.db.persist;

import com.im.df.api.capabilities.UpdatePasswordService;

import org.springframework.security.access.annotation.Secured;

public interface UpdatePasswordServiceProvider {
    
    @Secured({"ROLE_USER", "ROLE_EDIT_DATA", "ROLE_EDIT_SCHEMA", "ROLE_ADMIN", "ROLE_EXPORT_DATA",
        "ROLE_EDIT_SCRIPT"})
    public UpdatePasswordService getUpdatePasswordService();

}
