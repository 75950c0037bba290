package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/**
 * An item owned by a user and maybe shared with others.
 */
public interface DFSharedObjectCapability extends DFCapability {

    /**
     * @return true if other users can read the item
     */
    boolean isSharedForReading();
}
