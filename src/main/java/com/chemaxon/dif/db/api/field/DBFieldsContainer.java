/*
 * Holds the fields of one entity and keeps that entity for the new-type code to reach. The kinds
 * of field that may be added come from every FieldNewTypeProvider in the default lookup, and each
 * provider is given this container.
 */
package com.chemaxon.dif.db.api.field;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.item.DBItemsContainer;
import com.chemaxon.dif.db.spi.field.FieldNewTypeProvider;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFNewType;
import java.util.ArrayList;
import java.util.List;
import org.openide.util.Lookup;

/**
 * The fields of an entity.
 */
public class DBFieldsContainer extends DBItemsContainer<DFField> {

    private final DBEntityAbstractImpl entity;

    public DBFieldsContainer(DBEntityAbstractImpl entity) {
        super(entity, "fields", false);
        this.entity = entity;
    }

    public DBEntityAbstractImpl getEntityImpl() {
        return entity;
    }

    /**
     * @return the new types of all {@link FieldNewTypeProvider}s in the default lookup
     */
    @Override
    public List<DFNewType<DFField>> getNewTypes() {
        List<DFNewType<DFField>> types = new ArrayList<>();
        // Each provider's types are added in the order the lookup yields the providers, so the
        // list is empty when none is registered.
        for (FieldNewTypeProvider p : Lookup.getDefault().lookupAll(FieldNewTypeProvider.class)) {
            types.addAll(p.getNewTypes(this));
        }
        return types;
    }
}
