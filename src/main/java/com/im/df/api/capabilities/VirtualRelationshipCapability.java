package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/**
 * A relationship that has no database link; its related rows are found by a query.
 */
public interface VirtualRelationshipCapability extends DFCapability {
}
