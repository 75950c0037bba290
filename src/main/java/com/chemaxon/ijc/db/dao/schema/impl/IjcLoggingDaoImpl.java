/*
 * Creates, drops and appends to IJC_LOG; creating and dropping go through the shared helpers, so
 * each is skipped when the table already is, or is not, there.
 */
package com.chemaxon.ijc.db.dao.schema.impl;

import com.chemaxon.ijc.db.dao.schema.api.IjcLoggingDao;
import com.im.commons.db.DatabasePlatform;

import java.sql.Timestamp;
import java.util.List;

/**
 * The operation log (IJC_LOG) on the platform's JDBC template.
 */
public final class IjcLoggingDaoImpl extends AbstractIjcDao implements IjcLoggingDao {

    public IjcLoggingDaoImpl(DatabasePlatform platform) {
        super(platform);
    }

    @Override
    public void deleteTables() {
        dropExistingTables(List.of(IjcTables.LOG));
    }

    @Override
    public void createTables() {
        createMissingTables(List.of(IjcTables.LOG));
    }

    @Override
    public void logInvocation(String id, long duration, Timestamp time, String operation, String username,
            String schemaId) {
        // Values are bound in the column order of the INSERT, not in the order of the method's
        // parameters; DETAILS is left out.
        jdbc().update("INSERT INTO IJC_LOG (LOG_ID, USERNAME, DURATION, LOG_TIME, SCHEMA_ID, OPERATION)"
                + " VALUES (?, ?, ?, ?, ?, ?)", id, username, duration, time, schemaId, operation);
    }
}
