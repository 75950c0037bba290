/*
 * Holds the entities of a schema, announced under the schema's entities property, and lists the
 * types a new entity can be made as.
 */
package com.chemaxon.dif.db.api.entity;

import com.chemaxon.dif.db.api.item.DBItemsContainer;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.spi.entity.EntityNewTypeProvider;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.DFNewType;
import java.util.ArrayList;
import java.util.List;
import org.openide.util.Lookup;

/**
 * The entities of a schema.
 */
public class DBEntitiesContainer extends DBItemsContainer<DFEntity> {

    public DBEntitiesContainer(DBSchemaImpl schema) {
        super(schema, DBSchemaImpl.PROP_ENTITIES, false);
    }

    /**
     * @return the new types of all {@link EntityNewTypeProvider}s in the default lookup
     */
    @Override
    public List<DFNewType<DFEntity>> getNewTypes() {
        List<DFNewType<DFEntity>> types = new ArrayList<>();
        // Types come from every EntityNewTypeProvider registered in the default Lookup, in lookup
        // order, each provider asked with this container; with no provider the list is empty.
        for (EntityNewTypeProvider p : Lookup.getDefault().lookupAll(EntityNewTypeProvider.class)) {
            types.addAll(p.getNewTypes(this));
        }
        return types;
    }
}
