package com.im.ijcs.api.ddl;

import com.im.commons.db.ddl.DBItemsCache;
import com.im.commons.db.ddl.tablesets.TableSetInfo;

/**
 * The table sets of the database of a schema and what is asked of their tables.
 */
public interface JChemTableManager {

    DBItemsCache getDBItemsCache();

    /**
     * @return a text telling how many rows each table of the table set has
     */
    String generateTableStatistics(TableSetInfo tsi);
}
