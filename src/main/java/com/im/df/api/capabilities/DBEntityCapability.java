package com.im.df.api.capabilities;

import com.im.commons.db.ddl.DBTableInfo;
import com.im.df.api.ddl.DFCapability;

/**
 * An entity whose rows are kept in database tables.
 */
public interface DBEntityCapability extends DFCapability {

    /**
     * @return the tables of the entity, the main table first
     */
    DBTableInfo[] getTableInfos();
}
