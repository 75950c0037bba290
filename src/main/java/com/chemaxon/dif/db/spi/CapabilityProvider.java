package com.chemaxon.dif.db.spi;

import com.chemaxon.dif.db.api.item.DBItemAbstractImpl;
import com.im.df.api.ddl.DFCapability;

/**
 * Adds a capability to schema items. Providers registered in the default lookup are asked when the
 * schema is activated.
 */
public interface CapabilityProvider {

    /**
     * @return the capability for the item, or null when the item gets none
     */
    DFCapability create(DBItemAbstractImpl item);
}
