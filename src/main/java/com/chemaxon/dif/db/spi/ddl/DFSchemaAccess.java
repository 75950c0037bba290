package com.chemaxon.dif.db.spi.ddl;

import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFSchema;

/**
 * What the host of a schema may do with it besides the public API.
 */
public interface DFSchemaAccess {

    DFSchema getSchema();

    /**
     * Attaches a capability to the schema that getSchema returns.
     */
    void addCapability(DFCapability capability);
}
