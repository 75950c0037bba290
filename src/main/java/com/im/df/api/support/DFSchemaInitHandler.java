package com.im.df.api.support;

import com.im.df.api.ddl.DFSchema;

/**
 * Runs code when a user opens or closes a schema; registered as a Lookup service.
 */
public interface DFSchemaInitHandler {

    void onConnect(DFSchema schema, String username);

    /**
     * Counterpart of onConnect for the same schema and user.
     */
    void onDisconnect(DFSchema schema, String username);
}
