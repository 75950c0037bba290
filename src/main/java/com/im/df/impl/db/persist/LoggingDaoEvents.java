/*
 * Writes user login and logout events through the logging DAO, one row per call. Each row carries
 * a fresh random UUID, a zero numeric value, the current time, a description and the user and
 * schema names. The two named methods are shorthands for logUserEvent with fixed descriptions.
 */
package com.im.df.impl.db.persist;

import com.chemaxon.ijc.db.dao.schema.api.IjcLoggingDao;

import java.sql.Timestamp;
import java.util.Date;
import java.util.UUID;

public final class LoggingDaoEvents {

    private static final String USER_LOGGED_IN = "User logged in";
    private static final String USER_LOGGED_OUT = "User logged out";
    
    private final IjcLoggingDao loggingDao;

    public LoggingDaoEvents(IjcLoggingDao loggingDao) {
        this.loggingDao = loggingDao;
    }
    
    public void logUserLoggedIn(String userName, String schemaId) {
        logUserEvent(userName, schemaId, USER_LOGGED_IN);
    }

    public void logUserLoggedOut(String userName, String schemaId) {
        logUserEvent(userName, schemaId, USER_LOGGED_OUT);
    }

    public void logUserEvent(String userName, String schemaId, String description) {
        // A new UUID on every call gives each event its own identifier, even when the same user
        // logs in twice within one millisecond.
        loggingDao.logInvocation(UUID.randomUUID().toString(), 0l, new Timestamp(new Date().getTime()),
                description, userName, schemaId);
    }

}
