package com.im.df.api.support;

import java.util.EventListener;

/**
 * Listens to rows being joined or separated by a relationship.
 */
public interface DFRelationDataListener extends EventListener {

    /**
     * Rows were joined; the event gives the ids of both sides.
     */
    void relationAdded(DFRelationDataEvent evt);

    void relationRemoved(DFRelationDataEvent evt);
}
