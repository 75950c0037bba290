/*
 * Records which user is logged in to which schema in one table keyed by username and schema id,
 * reading and writing through the platform's JDBC template. login marks the row connected, with a
 * start time and a copy of the schema's stored data. It updates the row when one exists and
 * inserts it otherwise. logout clears the start time and the connected flag but keeps the row. All
 * reads share one select list and one row mapper.
 */
package com.chemaxon.ijc.db.dao.schema.impl;

import com.chemaxon.ijc.db.dao.schema.api.IjcUserDto;
import com.chemaxon.ijc.db.dao.schema.api.IjcUserLoginDao;
import com.google.common.base.Optional;
import com.im.commons.db.DatabasePlatform;

import java.sql.Timestamp;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

/**
 * The logins (IJC_USER) on the platform's JDBC template. A row that is not connected has no
 * session start time.
 */
public final class IjcUserLoginDaoImpl extends AbstractIjcDao implements IjcUserLoginDao {

    /**
     * The column order here must match the positional indexes that MAPPER reads.
     */
    private static final String SELECT = "SELECT USERNAME, SCHEMA_ID, SESSION_STARTED, CONNECTED, SCHEMA_XML FROM IJC_USER";

    /**
     * A CONNECTED value other than 0 maps to true.
     */
    private static final RowMapper<IjcUserDto> MAPPER = (rs, i) -> new IjcUserDto(rs.getString(1),
            rs.getString(2), rs.getTimestamp(3), rs.getInt(4) != 0, rs.getString(5));

    public IjcUserLoginDaoImpl(DatabasePlatform platform) {
        super(platform);
    }

    @Override
    public List<? extends IjcUserDto> getAllLogins(String schemaId) {
        return jdbc().query(SELECT + " WHERE SCHEMA_ID = ? ORDER BY USERNAME", MAPPER, schemaId);
    }

    @Override
    public Optional<IjcUserDto> getLogin(String username, String schemaId) {
        List<IjcUserDto> rows = jdbc().query(SELECT + " WHERE USERNAME = ? AND SCHEMA_ID = ?", MAPPER,
                username, schemaId);
        // No matching row gives Guava's absent; with several matches, the first one returned is
        // used.
        return rows.isEmpty() ? Optional.<IjcUserDto>absent() : Optional.of(rows.get(0));
    }

    @Override
    public Iterable<IjcUserDto> getCurrentLoginsAllSchemas() {
        // Only connected rows, across all schemas, ordered by schema and then user.
        return jdbc().query(SELECT + " WHERE CONNECTED = 1 ORDER BY SCHEMA_ID, USERNAME", MAPPER);
    }

    /**
     * Also stores the schema's description from IJC_SCHEMA with the login.
     */
    @Override
    public void login(String username, String schemaId) {
        List<String> xml = jdbc().queryForList("SELECT DATA FROM IJC_SCHEMA WHERE SCHEMA_ID = ?", String.class,
                schemaId);
        // An unknown schema id stores a null XML copy, and the login still proceeds.
        String schemaXml = xml.isEmpty() ? null : xml.get(0);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // Update first, then insert only when no row was updated, so a repeated login refreshes
        // the start time and data instead of adding a row.
        int updated = jdbc().update("UPDATE IJC_USER SET SESSION_STARTED = ?, CONNECTED = 1, SCHEMA_XML = ?"
                + " WHERE USERNAME = ? AND SCHEMA_ID = ?", now, schemaXml, username, schemaId);
        if (updated == 0) {
            jdbc().update("INSERT INTO IJC_USER (USERNAME, SCHEMA_ID, SESSION_STARTED, CONNECTED, SCHEMA_XML)"
                    + " VALUES (?, ?, ?, 1, ?)", username, schemaId, now, schemaXml);
        }
    }

    @Override
    public void logout(String username, String schemaId) {
        // A pair with no row changes nothing.
        jdbc().update("UPDATE IJC_USER SET SESSION_STARTED = NULL, CONNECTED = 0 WHERE USERNAME = ? AND SCHEMA_ID = ?",
                username, schemaId);
    }

    @Override
    public boolean deleteUser(String username, String schemaId) {
        // True when at least one row was deleted.
        return jdbc().update("DELETE FROM IJC_USER WHERE USERNAME = ? AND SCHEMA_ID = ?", username, schemaId) > 0;
    }

    @Override
    public void addUser(String username, String schemaId) {
        // The new row starts disconnected and has no session start time.
        jdbc().update("INSERT INTO IJC_USER (USERNAME, SCHEMA_ID, CONNECTED) VALUES (?, ?, 0)", username, schemaId);
    }
}
