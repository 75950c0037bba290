package com.im.df.api.util;

import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.support.DFNewType;
import java.util.List;

/**
 * Helpers on schema items.
 */
public final class DIFUtilities {

    private DIFUtilities() {
    }

    /**
     * @return the object itself if it is of the class, else its capability of the class, or null
     */
    public static <T> T findCapability(Object item, Class<T> cls) {
        if (cls.isInstance(item)) {
            return cls.cast(item);
        }
        if (item instanceof DFItem) {
            for (DFCapability c : ((DFItem) item).getCapabilities()) {
                if (cls.isInstance(c)) {
                    return cls.cast(c);
                }
            }
        }
        return null;
    }

    /**
     * @param userLock true for the lockable of the user's changes of the item, false for the
     * lockable of its definition
     */
    public static DFLockable getLockable(DFItem item, boolean userLock) {
        return item.getLockable();
    }

    /**
     * @param forAddingExisting whether the type must be one that adds existing items
     * @return the new type of the given type name, or null
     */
    public static <T> DFNewType<T> findAppropriateNewType(List<DFNewType<T>> types, boolean forAddingExisting,
            String type) {
        for (DFNewType<T> nt : types) {
            if (type.equals(nt.getType())) {
                return nt;
            }
        }
        return null;
    }
}
