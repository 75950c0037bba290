package com.im.df.api.capabilities;

/**
 * Data type of a field whose values are decimal numbers.
 */
public interface DFFieldFloatCapability extends DFFieldDataTypeCapability {

    /**
     * Whether decimal numbers are kept as Float (true) or as Double (false).
     */
    boolean SINGLE_PRECISION = false;
}
