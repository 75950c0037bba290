package com.im.df.api.capabilities;

/**
 * Data type of a field whose values are of type TextArray.
 */
public interface DFFieldTextArrayCapability extends DFFieldDataTypeCapability {
}
