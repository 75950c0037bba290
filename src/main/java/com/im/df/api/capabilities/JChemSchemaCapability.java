package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/**
 * A schema that can hold JChem structure tables.
 */
public interface JChemSchemaCapability extends DFCapability {
}
