package com.im.df.api.support;

import java.util.EventListener;

/**
 * Listens to changes of the rows of an entity.
 */
public interface DFEntityDataListener extends EventListener {

    /**
     * Each kind of row change has its own callback, so an implementation handles all three.
     */
    void rowsAdded(DFEntityDataEvent evt);

    void rowsDeleted(DFEntityDataEvent evt);

    void rowsUpdated(DFEntityDataEvent evt);
}
