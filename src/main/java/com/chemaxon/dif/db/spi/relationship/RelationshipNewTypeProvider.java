package com.chemaxon.dif.db.spi.relationship;

import com.chemaxon.dif.db.api.relationship.DBRelationshipsContainer;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFNewType;
import java.util.List;

/**
 * Gives new types of the container; the container asks every provider in the default lookup.
 */
public interface RelationshipNewTypeProvider {

    /**
     * The list joins those of the other providers; give an empty list when none apply.
     */
    List<DFNewType<DFRelationship>> getNewTypes(DBRelationshipsContainer container);
}
