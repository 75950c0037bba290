package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFCapability;

/**
 * An entity defined by an SQL query (an inline view).
 */
public interface SqlEntityCapability extends DFCapability {

    /**
     * Replaces the query that defines the entity; the change is made through the environment.
     */
    void setSql(String sql, DFEnvironmentRW env);
}
