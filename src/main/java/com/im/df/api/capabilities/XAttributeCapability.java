package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/**
 * Extra attributes (name and value strings) kept with an item.
 */
public interface XAttributeCapability extends DFCapability {

    String getXAttribute(String name);
}
