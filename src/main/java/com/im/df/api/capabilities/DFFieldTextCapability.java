package com.im.df.api.capabilities;

/**
 * Data type of a field whose values are of type Text.
 */
public interface DFFieldTextCapability extends DFFieldDataTypeCapability {
}
