/*
 * Holds the relationships of a schema under its relationships property, and offers the types a new
 * relationship can take, gathered on each call from every RelationshipNewTypeProvider registered
 * in the default Lookup.
 */
package com.chemaxon.dif.db.api.relationship;

import com.chemaxon.dif.db.api.item.DBItemsContainer;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.spi.relationship.RelationshipNewTypeProvider;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFNewType;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.Lookup;

/**
 * The relationships of a schema.
 */
public class DBRelationshipsContainer extends DBItemsContainer<DFRelationship> {

    public DBRelationshipsContainer(DBSchemaImpl schema) {
        super(schema, DBSchemaImpl.PROP_RELATIONSHIPS, false);
    }

    /**
     * @return the new types of the RelationshipNewTypeProviders in the default Lookup
     */
    @Override
    public List<DFNewType<DFRelationship>> getNewTypes() {
        List<DFNewType<DFRelationship>> types = new ArrayList<>();
        // The Lookup is queried again on every call, so providers registered later are included;
        // their types follow the Lookup's order, and each provider gets this container.
        for (RelationshipNewTypeProvider p : Lookup.getDefault().lookupAll(RelationshipNewTypeProvider.class)) {
            types.addAll(p.getNewTypes(this));
        }
        return types;
    }
}
