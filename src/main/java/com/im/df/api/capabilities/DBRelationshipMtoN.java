package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;
import java.util.List;

/**
 * A many to many relationship kept in a join table.
 */
public interface DBRelationshipMtoN extends DFCapability {

    /**
     * The schema of the join table, apart from its name.
     */
    String getJoinTableSchema();

    /**
     * The name of the join table, without the schema.
     */
    String getJoinTableName();

    /**
     * @return the join table columns that point to the source entity
     */
    List<String> getSrcColumnNames();

    /**
     * @return the join table columns that point to the destination entity
     */
    List<String> getDestColumnNames();
}
