package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/**
 * A service of an open schema (login, users...), found as a capability of the schema.
 */
public interface SchemaServiceCapability extends DFCapability {
}
