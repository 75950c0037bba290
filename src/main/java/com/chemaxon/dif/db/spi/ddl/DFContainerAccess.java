package com.chemaxon.dif.db.spi.ddl;

import com.im.commons.progress.DFEnvironmentRW;

/**
 * Adds items to a container of the schema objects.
 *
 * @param <T> the items
 */
public interface DFContainerAccess<T> {

    /**
     * @param newItem true when the item was just created (its creation is checked against the DDL
     * lock and announced), false when it is read from the stored definition
     */
    void registerItem(T item, boolean newItem, DFEnvironmentRW env);
}
