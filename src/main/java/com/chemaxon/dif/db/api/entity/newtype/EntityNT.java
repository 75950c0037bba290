package com.chemaxon.dif.db.api.entity.newtype;

import com.chemaxon.dif.db.api.DFNewTypeChangeProcessor;
import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.item.newtype.SingleDFItemNTO;
import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DBEntityCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.support.DFNewType;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What the new types of entities share: the options made once, the check of the options and of
 * the DDL lock, performing the operations, and making the entity of the stored definition.
 *
 * @param <O> the options
 */
abstract class EntityNT<O extends SingleDFItemNTO<DFEntity>> implements DFNewType<DFEntity>,
        DFNewTypeChangeProcessor<DFEntity, AbstractEntityInfo> {

    private final DBEntitiesContainer container;
    private O options;

    EntityNT(DBEntitiesContainer container) {
        this.container = container;
    }

    protected DBEntitiesContainer getContainer() {
        return container;
    }

    protected DBSchemaImpl getSchemaImpl() {
        return container.getSchemaImpl();
    }

    public abstract String getName();

    @Override
    public List<Class> getCapabilityTypes() {
        List<Class> list = new ArrayList<>();
        list.add(DBEntityCapability.class);
        return list;
    }

    @Override
    public boolean isForCreatingSingleItem() {
        return true;
    }

    @Override
    public synchronized O getOptions() {
        if (options == null) {
            options = createOptions();
        }
        return options;
    }

    protected abstract O createOptions();

    /**
     * Adds the operations storing the entity and its id field.
     *
     * @return the id of the new entity
     */
    protected abstract String createOperations(List<OperationDefinition> ops);

    /**
     * @return the entity of the stored definition, which carries its table set
     */
    protected abstract DBEntityAbstractImpl createEntity(AbstractEntityInfo dto, DFEnvironmentRW env);

    /**
     * @throws IllegalStateException with the message of the options when they are not valid, or
     * when the environment does not hold the DDL lock
     */
    protected void creationParamsTest(DFEnvironmentRW env) {
        if (!getOptions().isValid()) {
            throw new IllegalStateException(getOptions().getErrorMessage());
        }
        DBLockingUtilities.testDDLLock(getSchemaImpl(), env);
    }

    @Override
    public Collection<DFEntity> create(DFEnvironmentRW env) {
        creationParamsTest(env);
        List<OperationDefinition> ops = new ArrayList<>();
        String id = createOperations(ops);
        Map<String, DFItem> items = getSchemaImpl().applyOperations(ops, env);
        return Collections.singletonList((DFEntity) items.get(id));
    }

    /**
     * Makes the entity on its table as the database has it now, and registers it.
     */
    @Override
    public DFEntity applyChangeToModel(AbstractEntityInfo dto, DFEnvironmentRW env) {
        AbstractEntityInfo info = dto;
        if (dto instanceof EntityInfo && ((EntityInfo) dto).getTableSet() == null) {
            EntityInfo ei = (EntityInfo) dto;
            TableSetInfo tsi = getSchemaImpl().getTableSetInfo(ei.getSchemaName(), ei.getTableName());
            info = new EntityInfo(ei.getId(), ei.getName(), ei.getDescription(), ei.getImplType(), ei.getXAttributes(),
                    ei.getFields(), ei.getLists(), ei.getSchemaName(), ei.getTableName(), ei.getPkColumnName(),
                    ei.getIdFieldId(), ei.getValueGenerator(), tsi);
        }
        DBEntityAbstractImpl entity = createEntity(info, env);
        getSchemaImpl().getEntityAccess().registerItem(entity, true, env);
        entity.activateItem();
        return entity;
    }
}
