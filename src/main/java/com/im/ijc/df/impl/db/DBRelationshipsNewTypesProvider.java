/*
 * Registered through the NetBeans lookup, this provider supplies the relationship creation types
 * for a relationships container. It offers four types: two simple types, many-to-many, and adding
 * an existing relationship.
 */
package com.im.ijc.df.impl.db;

import com.chemaxon.dif.db.api.relationship.DBRelationshipsContainer;
import com.chemaxon.dif.db.spi.relationship.RelationshipNewTypeProvider;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFNewType;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.lookup.ServiceProvider;

@ServiceProvider(service = RelationshipNewTypeProvider.class)
public final class DBRelationshipsNewTypesProvider implements RelationshipNewTypeProvider {

    @Override
    public List<DFNewType<DFRelationship>> getNewTypes(DBRelationshipsContainer relationshipsContainer) {
        List<DFNewType<DFRelationship>> list = new ArrayList<DFNewType<DFRelationship>>();
        // The simple type is offered only as ONE_TO_ONE and MANY_TO_ONE. The order here is the
        // order in the returned list.
        list.add(new DBRelationshipSimpleNT(relationshipsContainer, DFRelationship.Type.ONE_TO_ONE));
        list.add(new DBRelationshipSimpleNT(relationshipsContainer, DFRelationship.Type.MANY_TO_ONE));
        list.add(new DBRelationshipMtoNNT(relationshipsContainer));
        list.add(new DBRelationshipExistingNT(relationshipsContainer));
        return list;
    }
}
