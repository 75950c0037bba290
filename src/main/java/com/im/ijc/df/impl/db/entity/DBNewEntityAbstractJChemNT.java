/*
 * Abstract base for new JChem entity types that restricts the options type to DBNewEntityJChemNTO
 * and otherwise only passes the entities container to the generic new-entity base.
 */
package com.im.ijc.df.impl.db.entity;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.chemaxon.dif.db.api.entity.newtype.DBNewEntityAbstractNT;

import java.util.logging.Logger;

public abstract class DBNewEntityAbstractJChemNT<T extends DBNewEntityJChemNTO> extends DBNewEntityAbstractNT<T> {

    private static final Logger logger = Logger.getLogger(DBNewEntityAbstractJChemNT.class.getName());

    public DBNewEntityAbstractJChemNT(final DBEntitiesContainer dBEntitiesContainer) {
        super(dBEntitiesContainer);
    }
}
