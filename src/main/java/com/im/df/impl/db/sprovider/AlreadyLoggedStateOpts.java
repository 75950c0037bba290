/*
 * Mutable holder for the choice to close the previous session; false until set.
 */
package com.im.df.impl.db.sprovider;

public class AlreadyLoggedStateOpts {

    private boolean logoutConfirmed;

    public void setLogoutConfirmed(boolean logoutConfirmed) {
        this.logoutConfirmed = logoutConfirmed;
    }

    public boolean isLogoutConfirmed() {
        return logoutConfirmed;
    }
    
}
