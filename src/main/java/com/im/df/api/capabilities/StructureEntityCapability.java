package com.im.df.api.capabilities;

import chemaxon.standardizer.Standardizer;
import com.im.df.api.ddl.DFCapability;

/**
 * An entity that holds chemical structures.
 */
public interface StructureEntityCapability extends DFCapability {

    /**
     * True if rows may be stored without a structure.
     */
    boolean isEmptyStructuresAllowed();

    /**
     * The type code of the JChem structure table of the entity.
     */
    int getJchemTableType();

    /**
     * @return the standardizer of the structures of the entity, or null
     */
    Standardizer getStandardizer();
}
