package com.im.df.spi.friend;

import com.im.df.api.ddl.DFSchema;

/**
 * Tells who the current user of a schema is.
 */
public abstract class UserContextProvider {

    /**
     * @return the name of the current user of the schema
     */
    public abstract String getUsername(DFSchema schema);
}
