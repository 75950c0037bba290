package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/**
 * An entity that holds chemical structures.
 */
public interface StructureEntityCapability extends DFCapability {

    boolean isEmptyStructuresAllowed();

    int getJchemTableType();
}
