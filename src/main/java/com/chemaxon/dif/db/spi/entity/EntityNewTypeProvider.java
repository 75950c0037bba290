package com.chemaxon.dif.db.spi.entity;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;
import java.util.List;

/**
 * Gives new types of the entities container; the container asks every provider in the default
 * lookup.
 */
public interface EntityNewTypeProvider {

    /**
     * The list joins those of the other providers; give an empty list when nothing applies.
     */
    List<DFNewType<DFEntity>> getNewTypes(DBEntitiesContainer container);
}
