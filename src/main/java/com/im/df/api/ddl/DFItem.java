package com.im.df.api.ddl;

import com.im.commons.progress.DFLockable;
import java.util.Collection;

/**
 * An item of a schema: the schema itself, an entity, a field, a relationship, a data tree, a view...
 */
public interface DFItem {

    /**
     * Descriptions of an insertion set are kept by entity id, so ids must differ between entities.
     */
    String getId();

    String getName();

    /**
     * @return the capabilities the item has besides its own interfaces
     */
    Collection<? extends DFCapability> getCapabilities();

    /**
     * @return the lockable that guards changes of the item
     */
    DFLockable getLockable();

    /**
     * A handle of an item that stays valid while the item is replaced.
     */
    interface Handle<T extends DFItem> {

        /**
         * Returns the item the handle points to now.
         */
        T get();
    }
}
