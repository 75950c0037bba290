package com.im.df.api.capabilities;

/**
 * Data type of a field whose values are of type Structure.
 */
public interface DFFieldStructureCapability extends DFFieldDataTypeCapability {
}
