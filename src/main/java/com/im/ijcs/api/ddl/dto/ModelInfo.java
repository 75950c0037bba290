package com.im.ijcs.api.ddl.dto;

import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.db.ddl.DBItemsCache;
import java.util.Set;

/**
 * The definition of a schema as read for a user, with what the schema needs of its database.
 */
public final class ModelInfo {

    private final SchemaInfo schemaInfo;
    private final DBDatabaseInfo dbInfo;
    /**
     * Tables to leave out when data tables are listed.
     */
    private final Set<String> metaTableNames;
    private final DBItemsCache dbItemsCache;
    private final boolean ijcMetadataRefreshNeeded;

    /**
     * @param metaTableNames the metadata tables of the database, which are no data tables
     * @param ijcMetadataRefreshNeeded whether the stored definitions should be written again
     */
    public ModelInfo(SchemaInfo schemaInfo, DBDatabaseInfo dbInfo, Set<String> metaTableNames, DBItemsCache dbItemsCache,
            boolean ijcMetadataRefreshNeeded) {
        // Keeps the given objects, not copies. Later changes to the set or cache are seen through
        // the getters.
        this.schemaInfo = schemaInfo;
        this.dbInfo = dbInfo;
        this.metaTableNames = metaTableNames;
        this.dbItemsCache = dbItemsCache;
        this.ijcMetadataRefreshNeeded = ijcMetadataRefreshNeeded;
    }

    /**
     * @return the schema with its items
     */
    public SchemaInfo getSchemaInfo() {
        return schemaInfo;
    }

    public DBDatabaseInfo getDbInfo() {
        return dbInfo;
    }

    public Set<String> getMetaTableNames() {
        return metaTableNames;
    }

    /**
     * @return the table sets of the database, read as they are asked for
     */
    public DBItemsCache getDBItemsCache() {
        return dbItemsCache;
    }

    public boolean isIjcMetadataRefreshNeeded() {
        return ijcMetadataRefreshNeeded;
    }
}
