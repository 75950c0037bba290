package com.chemaxon.dif.db.api.field.newtype;

import com.chemaxon.dif.db.api.DFNewTypeChangeProcessor;
import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.field.DBFieldAbstractImpl;
import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.chemaxon.dif.db.api.item.newtype.SingleDFItemNTO;
import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.support.DFNewType;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What the new types of fields share: the options made once, the check of the options and of the
 * lock, performing the operations, and making the field of the stored definition.
 *
 * @param <O> the options
 * @param <T> the stored definition of the field
 */
abstract class FieldNT<O extends SingleDFItemNTO, T extends AbstractFieldInfo> implements DFNewType<DFField>,
        DFNewTypeChangeProcessor<DFField, T> {

    private final DBFieldsContainer container;
    private final String type;
    private O options;

    FieldNT(DBFieldsContainer container, String type) {
        this.container = container;
        this.type = type;
    }

    public DBFieldsContainer getFieldsContainer() {
        return container;
    }

    public DBEntityAbstractImpl getEntityImpl() {
        return container.getEntityImpl();
    }

    public DBSchemaImpl getSchemaImpl() {
        return container.getSchemaImpl();
    }

    @Override
    public String getType() {
        return type;
    }

    /**
     * @return the capabilities of the new fields, in a list the caller may add to
     */
    @Override
    public List<Class> getCapabilityTypes() {
        return new ArrayList<>();
    }

    @Override
    public boolean isForAddingExistingItem() {
        return false;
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
     * Adds the operations storing the field.
     *
     * @return the id of the new field
     */
    protected abstract String createOperations(List<OperationDefinition> ops);

    /**
     * @return the field of the stored definition
     */
    protected abstract DFField createField(T dto, DFEnvironmentRW env);

    /**
     * @throws IllegalStateException with the message of the options when they are not valid, or
     * when the environment does not hold the DDL lock
     */
    protected void creationParamsTest(DFEnvironmentRW env) {
        if (!getOptions().isValid()) {
            throw new IllegalStateException(getOptions().getErrorMessage());
        }
        DBLockingUtilities.testDDLLock(getEntityImpl(), env);
    }

    @Override
    public Collection<DFField> create(DFEnvironmentRW env) {
        creationParamsTest(env);
        List<OperationDefinition> ops = new ArrayList<>();
        String id = createOperations(ops);
        Map<String, DFItem> items = getSchemaImpl().applyOperations(ops, env);
        return Collections.singletonList((DFField) items.get(id));
    }

    /**
     * Makes the field, reads its columns as the reading of a schema does, and registers it.
     */
    @Override
    public DFField applyChangeToModel(T dto, DFEnvironmentRW env) {
        DFField field = createField(dto, env);
        if (field instanceof DBFieldAbstractImpl) {
            ((DBFieldAbstractImpl) field).initTypeDB(env);
            ((DBFieldAbstractImpl) field).initDataEdit(env);
        }
        getEntityImpl().getFieldAccess().registerItem(field, true, env);
        return field;
    }
}
