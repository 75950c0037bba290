/*
 * New-type factory that creates extension fields on an entity. createOptions supplies an
 * ExtensionFieldNTO with a localized default name; callers set the name, handler class and config,
 * and then call create. create checks option validity and the user lock, builds an
 * ExtensionFieldInfo with a fresh GUID and the current DDL user as owner, and submits a single
 * add-field operation to the schema. The schema returns the created items keyed by id. createField
 * turns an already stored definition into an ExtensionField on the parent entity.
 */
package com.im.df.impl.db.field.extension;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.chemaxon.dif.db.api.field.newtype.VirtualAbstractFieldNT;
import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.google.common.collect.ImmutableList;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.DFFieldExtensionCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public class ExtensionFieldNT extends VirtualAbstractFieldNT<ExtensionFieldInfo> {
    private static final Logger LOG = Logger.getLogger(ExtensionFieldNT.class.getName());

    public ExtensionFieldNT(DBFieldsContainer dBFieldsContainer) {
        super(dBFieldsContainer, "IJC_Default_Implementation_v1_ExtensionField");
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(ExtensionFieldNT.class, "NAME_ExtensionField");
    }

    @Override
    protected ExtensionFieldNTO createOptions() {
        // The default name is the bundle's "new" message formatted with this type's display name.
        String defaultName = NbBundle.getMessage(ExtensionFieldNT.class,
                "NAME_new", getName());
        return new ExtensionFieldNTO(getFieldsContainer(), defaultName, getType());
    }

    @Override
    public List<Class> getCapabilityTypes() {
        // add is applied to the list returned by the superclass, so that list must accept
        // additions.
        List<Class> list = super.getCapabilityTypes();
        list.add(DFFieldExtensionCapability.class);
        return list;
    }

    @Override
    protected DFField createField(ExtensionFieldInfo dto, DFEnvironmentRW env) {
        DBEntityAbstractImpl entity = getEntityImpl();
        return new ExtensionField(entity, dto, env);
    }

    @Override
    protected String createOperations(List<OperationDefinition> ops) {
        //do nothing
        return null;
    }

    @Override
    public Collection<DFField> create(DFEnvironmentRW env) {
        // Validation runs before any id is generated or operation applied. Invalid options raise
        // IllegalStateException carrying the options' own error message.
        creationParamsTest(env);
        ExtensionFieldNTO opts = (ExtensionFieldNTO) getOptions();
        String fieldName = opts.getNewDFItemName();
        // A null name raises IllegalArgumentException; other name checks are left to the options'
        // validity state.
        if (fieldName == null) {
            throw new IllegalArgumentException(NbBundle.getMessage(ExtensionFieldNT.class,
                    "EXC_mustSpecifyFieldName"));
        }
        DBEntityAbstractImpl entity = opts.getEntity();
        ExtensionField field = createExtField(
                entity.getId(), fieldName, opts.getType(),
                opts.getHandlerClass(), opts.getConfig(),
                env);
        // The single element is whatever the schema returned under the new field id.
        return Collections.singletonList(field);
    }

    protected void creationParamsTest(DFEnvironmentRW env) {
        if (!getOptions().isValid()) {
            throw new IllegalStateException(getOptions().getErrorMessage());
        }
        DBLockingUtilities.testUserLockForAddingNew(getEntityImpl(), env);
    }

    private ExtensionField createExtField(String entityId,
            String fieldName, String fieldType,
            String handlerClass, String config,
            DFEnvironmentRW env) {
        // The fresh GUID becomes the field id and also the key used to find the created field
        // after the operation is applied.
        String fieldId = Utils.createGuid();
        LOG.log(Level.INFO, "Creating ExtensionFieldInfo {0} id={1} type={2}",
                new Object[]{fieldName, fieldId, fieldType});

        DBSchemaImpl schemaImpl = getSchemaImpl();
        String userName = schemaImpl.getDDLService().getUserName();

        // Required is AUTO, description and props are null and sharing is 0. The owner is the
        // current DDL user, so ExtensionFieldFromDTO later marks that user as owner when it
        // rebuilds the field.
        ExtensionFieldInfo efi = new ExtensionFieldInfo(fieldId, fieldName,
                fieldType, AbstractFieldInfo.Required.AUTO, 
                null, null, 
                userName, 0,
                handlerClass, config);
        // The definition is stored and the created item is looked up under its field id in the
        // returned map.
        Map<String, DFItem> instances = schemaImpl.applyOperations(
                ImmutableList.of(OperationDefinitionFactory.addField(schemaImpl.getId(), entityId, efi)), env);
        // The created item is cast to ExtensionField, which holds because createField builds
        // ExtensionField instances.
        ExtensionField field = (ExtensionField) instances.get(fieldId);
        return field;
    }

}
