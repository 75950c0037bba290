package com.im.df.api.capabilities;

/**
 * Data type of a field whose values are dates.
 */
public interface DFFieldDateCapability extends DFFieldDataTypeCapability {

    /**
     * @return true if the values keep the time of day too
     */
    boolean isDateTime();
}
