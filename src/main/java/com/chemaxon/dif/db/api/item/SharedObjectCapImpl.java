package com.chemaxon.dif.db.api.item;

import com.im.df.api.capabilities.DFSharedObjectCapability;
import com.im.df.api.ddl.DFItem;

/**
 * The sharing of an item owned by a user, as seen by the other users. Bit 1 of the sharing code is
 * set when the item is shared for reading.
 */
public class SharedObjectCapImpl implements DFSharedObjectCapability {

    protected final DFItem item;
    /**
     * Fixed at creation. A change of sharing or owner replaces the whole capability object.
     */
    protected final int sharing;
    protected final String owner;

    public SharedObjectCapImpl(DFItem item, int sharing, String owner) {
        this.item = item;
        this.sharing = sharing;
        this.owner = owner;
    }

    @Override
    public boolean isSharedForReading() {
        // E.g. a sharing of 3 or 1 is readable; a sharing of 2 or 0 is not.
        return (sharing & 1) != 0;
    }

    public String getOwner() {
        return owner;
    }

    /**
     * @return the sharing code given: bit 1 shared for reading, bit 2 shared for copying
     */
    public int getSharing() {
        return sharing;
    }
}
