package com.chemaxon.ijc.db.dao.schema.api;

import java.util.Date;

/**
 * A login row of a user in a schema.
 */
public final class IjcUserDto {

    /**
     * Immutable apart from the Date, which is handed out as it was passed in.
     */
    private final String username;
    private final String schemaId;
    private final Date sessionStartedTime;
    private final boolean connected;
    private final String schemaXml;

    /**
     * sessionStartedTime and schemaXml may be null; connected is false when the user is logged
     * out.
     */
    public IjcUserDto(String username, String schemaId, Date sessionStartedTime, boolean connected,
            String schemaXml) {
        this.username = username;
        this.schemaId = schemaId;
        this.sessionStartedTime = sessionStartedTime;
        this.connected = connected;
        this.schemaXml = schemaXml;
    }

    public String getUsername() {
        return username;
    }

    public String getSchemaId() {
        return schemaId;
    }

    /**
     * When the current session started; null when the user is not connected.
     */
    public Date getSessionStartedTime() {
        return sessionStartedTime;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The schema description (SchemaInfo XML) stored at login, may be null.
     */
    public String getSchemaXml() {
        return schemaXml;
    }
}
