package com.chemaxon.dif.db.spi.field;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;

/**
 * Gives the new type that creates fields of an implementation type; registered in the default
 * lookup.
 */
public interface NewTypeForFieldProvider {

    /**
     * @return the new type, or null when the provider does not handle the type
     */
    DFNewType<?> findNewTypeImpl(String type, DFEntity entity);
}
