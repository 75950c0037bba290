package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;

/**
 * An entity kept in a plain database table.
 */
public interface StandardEntityCapability extends DFCapability {

    /**
     * Renames the table of the entity.
     */
    void setTableName(String newTableName, DFEnvironmentRW env);
}
