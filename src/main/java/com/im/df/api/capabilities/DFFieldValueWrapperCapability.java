package com.im.df.api.capabilities;

/**
 * Data type of a field whose values are wrapped (see DFWrappedValue) and computed when unwrapped.
 */
public interface DFFieldValueWrapperCapability extends DFFieldDataTypeCapability {
}
