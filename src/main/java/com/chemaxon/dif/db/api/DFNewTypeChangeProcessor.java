package com.chemaxon.dif.db.api;

import com.im.commons.progress.DFEnvironmentRW;

/**
 * A new type that adds the item described by a stored definition to the schema objects, after the
 * operations creating it were performed.
 *
 * @param <T> the item made
 * @param <D> its stored definition
 */
public interface DFNewTypeChangeProcessor<T, D> {

    /**
     * Called after the operations creating the item were performed; returns the item now in the
     * schema objects.
     */
    T applyChangeToModel(D dto, DFEnvironmentRW env);
}
