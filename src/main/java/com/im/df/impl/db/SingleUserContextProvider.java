/*
 * Reports the username held by a DBSchemaImpl schema, and null for every other kind of schema.
 */
package com.im.df.impl.db;

import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.im.df.api.ddl.DFSchema;
import com.im.df.spi.friend.UserContextProvider;

public final class SingleUserContextProvider extends UserContextProvider {

    @Override
    public String getUsername(DFSchema schema) {
        if (schema instanceof DBSchemaImpl) {
            return ((DBSchemaImpl) schema).getUsername();
        }
        return null;
    }
}
