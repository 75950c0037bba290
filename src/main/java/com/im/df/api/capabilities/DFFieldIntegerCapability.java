package com.im.df.api.capabilities;

/**
 * Data type of a field whose values are of type Integer.
 */
public interface DFFieldIntegerCapability extends DFFieldDataTypeCapability {
}
