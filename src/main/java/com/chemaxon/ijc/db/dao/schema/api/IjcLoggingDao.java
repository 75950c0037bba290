package com.chemaxon.ijc.db.dao.schema.api;

import java.sql.Timestamp;

/**
 * The operation log (IJC_LOG).
 */
public interface IjcLoggingDao {

    /**
     * Drops the log table if it exists.
     */
    void deleteTables();

    /**
     * Creates the log table if it does not exist.
     */
    void createTables();

    /**
     * Writes one log row.
     *
     * @param id the id of the entry
     * @param duration how long the operation took, in milliseconds
     * @param time when it happened
     * @param operation what happened
     * @param username who did it
     * @param schemaId in which schema
     */
    void logInvocation(String id, long duration, Timestamp time, String operation, String username,
            String schemaId);
}
