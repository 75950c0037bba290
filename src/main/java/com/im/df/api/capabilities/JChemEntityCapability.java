package com.im.df.api.capabilities;

/**
 * A structure entity kept in JChem structure tables.
 */
public interface JChemEntityCapability extends StructureEntityCapability {
}
