package com.im.df.api.support;

import java.util.Date;

/**
 * A user known to a schema, with the start of the running session.
 */
public final class DFUserLoginInfo {

    private final String username;
    private final Date sessionStartedTime;

    /**
     * @param sessionStartedTime the start of the running session, null when not logged in
     */
    public DFUserLoginInfo(String username, Date sessionStartedTime) {
        this.username = username;
        // Copied because Date is mutable, so a later change to the caller's Date does not move the
        // stored time.
        this.sessionStartedTime = sessionStartedTime == null ? null : new Date(sessionStartedTime.getTime());
    }

    public String getUsername() {
        return username;
    }

    /**
     * @return the start of the running session, null when not logged in
     */
    public Date getSessionStartedTime() {
        // Returns a copy for the same reason, so callers cannot change the stored time.
        return sessionStartedTime == null ? null : new Date(sessionStartedTime.getTime());
    }

    /**
     * @return true if the user is logged in
     */
    public boolean isConnected() {
        // A null start time means the user is not logged in.
        return sessionStartedTime != null;
    }

    @Override
    public String toString() {
        return username;
    }
}
