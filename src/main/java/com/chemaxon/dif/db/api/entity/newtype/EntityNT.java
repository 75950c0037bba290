/*
 * Base of the entity new types: it keeps the container whose schema supplies table sets and entity
 * registration, and turns a stored entity definition back into a live entity. In
 * applyChangeToModel, a missing table set is first filled in from the schema. The subclass then
 * builds the entity through createEntity, and the entity is registered with the schema's entity
 * access and activated, in that order. Every entity made this way reports the entity capability.
 */
package com.chemaxon.dif.db.api.entity.newtype;

import com.chemaxon.dif.db.api.DFNewTypeChangeProcessor;
import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.item.newtype.SingleDFItemNT;
import com.chemaxon.dif.db.api.item.newtype.SingleDFItemNTO;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * What the new types of entities share: making the entity of the stored definition.
 *
 * @param <O> the options
 */
abstract class EntityNT<O extends SingleDFItemNTO<DFEntity>> extends SingleDFItemNT<DFEntity, O>
        implements DFNewTypeChangeProcessor<DFEntity, AbstractEntityInfo> {

    private final DBEntitiesContainer container;

    EntityNT(DBEntitiesContainer container) {
        this.container = container;
    }

    protected DBEntitiesContainer getContainer() {
        return container;
    }

    @Override
    protected DBSchemaImpl getSchemaImpl() {
        return container.getSchemaImpl();
    }

    public abstract String getName();

    @Override
    public List<Class> getCapabilityTypes() {
        // A new list is built on each call, so a caller that changes it affects no other caller.
        List<Class> list = new ArrayList<>();
        list.add(DBEntityCapability.class);
        return list;
    }

    /**
     * @return the entity of the stored definition, which carries its table set
     */
    protected abstract DBEntityAbstractImpl createEntity(AbstractEntityInfo dto, DFEnvironmentRW env);

    /**
     * Makes the entity on its table as the database has it now, and registers it.
     */
    @Override
    public DFEntity applyChangeToModel(AbstractEntityInfo dto, DFEnvironmentRW env) {
        // info stays the given dto unless an EntityInfo arrives without a table set; any other
        // kind of definition passes through unchanged.
        AbstractEntityInfo info = dto;
        if (dto instanceof EntityInfo && ((EntityInfo) dto).getTableSet() == null) {
            EntityInfo ei = (EntityInfo) dto;
            // The table set is looked up by the schema and table names stored in the definition.
            TableSetInfo tsi = getSchemaImpl().getTableSetInfo(ei.getSchemaName(), ei.getTableName());
            // The rebuilt definition copies every value of ei and adds only tsi as its table set.
            info = new EntityInfo(ei.getId(), ei.getName(), ei.getDescription(), ei.getImplType(), ei.getXAttributes(),
                    ei.getFields(), ei.getLists(), ei.getSchemaName(), ei.getTableName(), ei.getPkColumnName(),
                    ei.getIdFieldId(), ei.getValueGenerator(), tsi);
        }
        // createEntity always receives a definition with its table set, when the schema could find
        // one.
        DBEntityAbstractImpl entity = createEntity(info, env);
        getSchemaImpl().getEntityAccess().registerItem(entity, true, env);
        entity.activateItem();
        return entity;
    }
}
