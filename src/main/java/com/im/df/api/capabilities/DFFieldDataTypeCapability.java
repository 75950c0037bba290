package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/**
 * Marker of the data type of a field; each data type has its own sub-interface.
 */
public interface DFFieldDataTypeCapability extends DFCapability {
}
