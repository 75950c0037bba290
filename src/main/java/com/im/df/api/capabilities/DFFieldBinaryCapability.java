package com.im.df.api.capabilities;

/**
 * Data type of a field whose values are of type Binary.
 */
public interface DFFieldBinaryCapability extends DFFieldDataTypeCapability {
}
