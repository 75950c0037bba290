package com.im.df.impl.db.sprovider;

import com.im.commons.progress.DFEnvironmentRO;

/**
 * This is an interface that is used by the <code>SchemaProvider</code> in order to 
 * clean up the resources associated with a particular state of the schema. Instances
 * of this interface should be registered (added) to the <code>SchemaActiveState</code>.
 */
interface StateCleaner {
    /**
     * This function can be used by the <code>SchemaActiveState</code> to perform
     * some cleanup task associated with this <code>StateCleaner</code>.
     */
    void cleanUpState(DFEnvironmentRO env);
}
