package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/**
 * Lets the current user change the own password.
 */
public interface UpdatePasswordService extends DFCapability {

    /**
     * Passwords come as char arrays, which the caller can overwrite after the call.
     */
    void updateMyPassword(char[] oldPassword, char[] newPassword);

    /**
     * @return true if the current user must change the password
     */
    boolean isMyPasswordExpired();
}
