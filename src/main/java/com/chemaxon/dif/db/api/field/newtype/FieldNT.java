package com.chemaxon.dif.db.api.field.newtype;

import com.chemaxon.dif.db.api.DFNewTypeChangeProcessor;
import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.field.DBFieldAbstractImpl;
import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.chemaxon.dif.db.api.item.newtype.SingleDFItemNT;
import com.chemaxon.dif.db.api.item.newtype.SingleDFItemNTO;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFField;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import java.util.ArrayList;
import java.util.List;

/**
 * What the new types of fields share: making the field of the stored definition.
 *
 * @param <O> the options
 * @param <T> the stored definition of the field
 */
abstract class FieldNT<O extends SingleDFItemNTO, T extends AbstractFieldInfo> extends SingleDFItemNT<DFField, O>
        implements DFNewTypeChangeProcessor<DFField, T> {

    private final DBFieldsContainer container;
    private final String type;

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

    @Override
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
        // A new list on each call lets subclasses add their capability without touching other
        // callers.
        return new ArrayList<>();
    }

    @Override
    public boolean isForAddingExistingItem() {
        return false;
    }

    /**
     * @return the field of the stored definition
     */
    protected abstract DFField createField(T dto, DFEnvironmentRW env);

    /**
     * Makes the field, reads its columns as the reading of a schema does, and registers it.
     */
    @Override
    public DFField applyChangeToModel(T dto, DFEnvironmentRW env) {
        DFField field = createField(dto, env);
        // Fields without columns skip reading column types and data editing.
        if (field instanceof DBFieldAbstractImpl) {
            ((DBFieldAbstractImpl) field).initTypeDB(env);
            ((DBFieldAbstractImpl) field).initDataEdit(env);
        }
        // The field is registered last, after its columns have been read.
        getEntityImpl().getFieldAccess().registerItem(field, true, env);
        return field;
    }
}
