package com.im.df.util.earlyresults;

import java.util.List;

/**
 * Receiver with bulk access for objects.
 *
 * Part of support classes for batched-updates of DIF objects.
 *
 */
public interface IdsListener {

    /**
     * Get a notification about available ids.
     *
     * The callee must not modify the supplied list.
     *
     * @param ids list of new ids added
     */
    void idsFound(List<? extends Comparable<?>> ids);

}
