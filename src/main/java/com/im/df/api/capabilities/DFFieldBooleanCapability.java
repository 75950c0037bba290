package com.im.df.api.capabilities;

/**
 * Data type of a field whose values are of type Boolean.
 */
public interface DFFieldBooleanCapability extends DFFieldDataTypeCapability {
}
