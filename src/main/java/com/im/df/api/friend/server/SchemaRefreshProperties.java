package com.im.df.api.friend.server;

import com.google.common.collect.ImmutableList;
import com.im.df.api.ddl.DFCapability;

/**
 * What a server needs to be told to reload a schema after its metadata changed: the credentials,
 * the server URLs and the schema id there.
 */
public final class SchemaRefreshProperties implements DFCapability {

    private final String username;
    private final String password;
    /**
     * Already immutable, so it is stored and returned without copying.
     */
    private final ImmutableList<String> serverUrls;
    private final String serverSchemaId;
    private final boolean httpWarning;

    /**
     * @param httpWarning whether plain HTTP URLs are warned about
     */
    public SchemaRefreshProperties(String username, String password, ImmutableList<String> serverUrls,
            String serverSchemaId, boolean httpWarning) {
        // No value is checked; the getters return exactly what the constructor got.
        this.username = username;
        this.password = password;
        this.serverUrls = serverUrls;
        this.serverSchemaId = serverSchemaId;
        this.httpWarning = httpWarning;
    }

    public String getUsername() {
        return username;
    }

    /**
     * The password is kept and returned as plain text.
     */
    public String getPassword() {
        return password;
    }

    public ImmutableList<String> getServerUrls() {
        return serverUrls;
    }

    public String getServerSchemaId() {
        return serverSchemaId;
    }

    public boolean isHttpWarning() {
        return httpWarning;
    }
}
