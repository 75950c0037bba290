package com.chemaxon.dif.db.api.item;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DFSharedObjectOwnerCapability;
import com.im.df.api.ddl.DFItem;

/**
 * The sharing of an item as seen by its owner, who can give the item to another user. Only items
 * built on {@link DBSharedItemAbstractImpl} can be given away.
 */
public class SharedObjectOwnerCapImpl extends SharedObjectCapImpl implements DFSharedObjectOwnerCapability {

    public SharedObjectOwnerCapImpl(DFItem item, int sharing, String owner) {
        super(item, sharing, owner);
    }

    @Override
    public void giveOwnershipTo(String newOwner, DFEnvironmentRW env) {
        // Items of any other kind throw before anything changes.
        if (!(item instanceof DBSharedItemAbstractImpl)) {
            throw new UnsupportedOperationException("The ownership of " + item + " cannot be changed");
        }
        // Goes through the item's updater, so env must hold the item's lock. On success the item
        // swaps this capability for a new one.
        DBSharedItemAbstractImpl<?>.CustomItemUpdater u = ((DBSharedItemAbstractImpl<?>) item).createUpdater();
        u.setNewOwner(newOwner);
        u.execute(env);
    }
}
