/*
 * Defines the action that adds a dynamic URL field to an entity. Its options hold the new field's
 * name and description. It then queues one promote-field operation with a fresh guid, and builds
 * the field object from a field DTO through the standard dynamic URL factory.
 */
package com.im.ijc.df.impl.db.field;

import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.chemaxon.dif.db.api.field.newtype.VirtualAbstractFieldNT;
import com.chemaxon.dif.db.api.item.newtype.SingleDFItemNTO;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.DFFieldURLCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.impl.db.field.DBFields;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.Collections;
import java.util.List;

import org.openide.util.NbBundle;

/**
 * Dynamic URL field action: a field without a column whose URL is made from the values of other
 * fields by a format template, set on the field after it is created.
 */
public class NewFieldURLDynamicNT extends VirtualAbstractFieldNT<FieldInfo> {

    public NewFieldURLDynamicNT(DBFieldsContainer fieldsContainer) {
        super(fieldsContainer, "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBDynamicURLField");
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(NewFieldURLDynamicNT.class, "NAME_dynamicURL");
    }

    @Override
    public List<Class> getCapabilityTypes() {
        List<Class> list = super.getCapabilityTypes();
        // The field also offers the URL capability, on top of the types listed by the virtual
        // field base.
        list.add(DFFieldURLCapability.class);
        return list;
    }

    /**
     * The options are the name and the description.
     */
    @Override
    protected SingleDFItemNTO<DFField> createOptions() {
        // The default name is the bundle text "NAME_new" filled with this action's display name.
        String defaultName = NbBundle.getMessage(DBNewFieldBinaryNT.class, "NAME_new", new Object[]{getName()});
        return new SingleDFItemNTO<DFField>(getFieldsContainer(), DBNameUtils.VType.FIELD, defaultName) {
            {
                // This runs after the SingleDFItemNTO constructor, so the status already reflects
                // the default name when the options are first shown.
                updateStatus();
            }
        };
    }

    /**
     * Stores the field with no column and no template.
     */
    @Override
    protected String createOperations(List<OperationDefinition> ops) {
        SingleDFItemNTO<?> opts = getOptions();
        String id = Utils.createGuid();
        // The column, type and flag lists are empty because the field keeps no column. The field
        // is also marked not required.
        ops.add(OperationDefinitionFactory.promoteField(getSchemaImpl().getId(), getEntityImpl().getId(), id,
                Collections.<String>emptyList(), Collections.<Integer>emptyList(), Collections.emptyList(), null, null,
                opts.getNewDFItemName(), getType(), 0, AbstractFieldInfo.Required.FALSE, Collections.<Boolean>emptyList(), null));
        // The same guid names the field in the operation and is returned to the caller.
        return id;
    }

    @Override
    protected DFField createField(FieldInfo dto, DFEnvironmentRW env) {
        return DBFields.createDynamicUrlField(dto, env, getEntityImpl());
    }
}
