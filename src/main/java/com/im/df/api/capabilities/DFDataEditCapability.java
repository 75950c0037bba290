package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;

/**
 * The changes of its data an entity allows.
 */
public interface DFDataEditCapability extends DFCapability {

    /**
     * @return true if the change of the type is allowed
     */
    boolean isEditable(Type type);

    /**
     * A kind of data change.
     */
    enum Type {
        /**
         * Each kind of change is allowed or refused separately by isEditable.
         */
        INSERT, UPDATE, DELETE
    }
}
