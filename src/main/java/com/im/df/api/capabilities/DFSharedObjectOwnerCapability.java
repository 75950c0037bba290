package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRW;

/**
 * A shared item seen by its owner, who can give it to another user.
 */
public interface DFSharedObjectOwnerCapability extends DFSharedObjectCapability {

    /**
     * Makes the named user the owner; the change is made through the read-write environment.
     */
    void giveOwnershipTo(String owner, DFEnvironmentRW env);
}
