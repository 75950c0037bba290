package com.im.df.api.capabilities;

/**
 * A structure entity kept in JChem structure tables.
 */
public interface JChemEntityCapability extends StructureEntityCapability {

    /**
     * @return the length of the fingerprints of the structure table, in 32-bit ints
     */
    int getNumberOfInts();
}
