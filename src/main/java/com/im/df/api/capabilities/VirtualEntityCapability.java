package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.dml.DFTermExpression;

/**
 * An entity whose rows are not stored, but derived from the rows of another entity.
 */
public interface VirtualEntityCapability extends DFCapability {

    /**
     * @param targetQuery a query over the target entity
     * @return a query over this entity finding the rows related to the rows the target query finds
     */
    DFTermExpression resolveIncomingRelationship(DFTermExpression targetQuery, DFEntity target, DFEnvironmentRO env);
}
