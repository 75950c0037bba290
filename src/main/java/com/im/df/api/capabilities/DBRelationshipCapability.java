package com.im.df.api.capabilities;

import com.im.commons.db.util.SchemaQualifiedName;
import com.im.df.api.ddl.DFCapability;

/**
 * A relationship backed by a database foreign key.
 */
public interface DBRelationshipCapability extends DFCapability {

    /**
     * @return the name of the foreign key, or null
     */
    SchemaQualifiedName getFkName();
}
