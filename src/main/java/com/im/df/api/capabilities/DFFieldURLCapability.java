package com.im.df.api.capabilities;


/**
 * Data type of a field whose values are URLs.
 */
public interface DFFieldURLCapability extends DFFieldDataTypeCapability {
}
