package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/**
 * An item that can describe itself to the user.
 */
public interface InfoCapability extends DFCapability {

    /**
     * The text that describes the item to the user.
     */
    String getTooltip();
}
