package com.chemaxon.ijc.db.dao.schema.api;

import com.google.common.base.Optional;

import java.util.List;

/**
 * The logins of users to schemas (IJC_USER).
 */
public interface IjcUserLoginDao {

    /**
     * All login rows of a schema, connected or not.
     */
    List<? extends IjcUserDto> getAllLogins(String schemaId);

    /**
     * This is Guava's Optional, not java.util's. It is absent when the user has no login row in
     * the schema.
     */
    Optional<IjcUserDto> getLogin(String username, String schemaId);

    /**
     * The connected logins of every schema.
     */
    Iterable<IjcUserDto> getCurrentLoginsAllSchemas();

    /**
     * Marks the user connected from now on, adding the row if needed.
     */
    void login(String username, String schemaId);

    /**
     * Marks the user not connected.
     */
    void logout(String username, String schemaId);

    /**
     * Removes the login row.
     *
     * @return whether there was one
     */
    boolean deleteUser(String username, String schemaId);

    /**
     * Adds a login row of a user who is not connected.
     */
    void addUser(String username, String schemaId);
}
