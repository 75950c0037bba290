package com.chemaxon.dif.db.api.schema;

import com.chemaxon.dif.query.api.QueryService;
import com.im.commons.db.DatabasePlatform;
import com.im.ijcs.api.ddl.JChemTableManager;
import javax.sql.DataSource;

/**
 * The database side of an open schema: its platform, data source, table manager and query service.
 */
public interface DBSchemaManager {

    JChemTableManager getTableManager();

    QueryService getQueryService();

    /**
     * @return the id of the schema
     */
    String getSchemaId();

    DatabasePlatform getDatabasePlatform();

    DataSource getDataSource();

    /**
     * Releases what the manager holds.
     */
    void close();
}
