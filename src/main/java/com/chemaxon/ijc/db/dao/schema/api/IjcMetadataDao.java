package com.chemaxon.ijc.db.dao.schema.api;

import com.im.commons.progress.DFEnvironmentRO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;

/**
 * The metadata tables: their creation, version, roles and security configurations.
 */
public interface IjcMetadataDao {

    /**
     * Creates the metadata tables that do not exist. A new version table gets the current
     * software version, a new authorities table the roles.
     */
    void createDatabaseArtifacts();

    /**
     * Drops the metadata tables that exist.
     */
    void dropDatabaseArtifacts();

    /**
     * The stored version; INITIAL when none is stored, UNKNOWN when it is not one this software
     * knows.
     */
    IjcSchemaVersion getDBSchemaVersion();

    /**
     * Stores version.name(), e.g. "VER_6_3", not the text form "6.3"; getDBSchemaVersion reads it
     * back by that name.
     */
    void setSchemaVersionInDB(IjcSchemaVersion version);

    /**
     * The roles and their descriptions.
     */
    Map<GrantedAuthority, String> getAuthorities();

    /**
     * A stored security entry.
     *
     * @return {text, description, content type}, or null when there is none
     */
    String[] getSecurityInfo(String schemaId, String scope, String key);

    /**
     * Stores a security entry, replacing an existing one.
     *
     * @param extras {description, content type}
     */
    void updateSecurityInfo(String schemaId, String scope, String key, String text, String[] extras);

    /**
     * Deleting an entry that is not stored changes nothing.
     */
    void deleteSecurityInfo(String schemaId, String scope, String key);

    /**
     * Drops the authorities table if it is among the given table names.
     */
    void dropAuthorityTables(String[] tables);

    /**
     * Creates the authorities table with the roles if the database does not have it.
     *
     * @param tables the table names read by the caller (may be older than the drop)
     */
    void createAuthorityTables(String[] tables);

    /**
     * Adds the columns of the current layout that IJC_VIEWS lacks.
     *
     * @return whether a column was added
     */
    boolean upgradeIJCViewsTable();

    /**
     * Rewrites outdated bean class names in the stored security configurations.
     *
     * @return for each changed schema id, the old and the new configuration
     */
    HashMap<String, List<String>> upgradeSecurityTemplates();

    /**
     * The 6.2 to 6.3 step that moved the distinct values of fields to pick lists.
     */
    void replaceDistinctValuesWithPickList63(DFEnvironmentRO env);
}
