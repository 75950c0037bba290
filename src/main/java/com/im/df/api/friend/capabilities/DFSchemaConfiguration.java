package com.im.df.api.friend.capabilities;

import com.google.common.base.Optional;
import com.im.df.api.ddl.DFCapability;

/**
 * The connection properties a schema was opened with.
 */
public interface DFSchemaConfiguration extends DFCapability {

    /**
     * @return the property, absent when not set
     */
    Optional<String> getIjsProperty(String key);
}
