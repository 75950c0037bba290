/*
 * Field whose value is computed by a Groovy script over other fields instead of being read from a
 * column. Its return type is chosen once from the implementation type string and supplies the data
 * type capability, field class and convertor. The script template is attached after construction
 * and is the source of the field's parameters and scriptable form. Template changes go out through
 * an FUUpdater that writes the template into the new field info, and come back in through
 * handleChanges, which rebuilds the template and reloads entity data.
 */
package com.im.df.impl.db.field;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.field.ColumnlessFieldAbstractImpl;
import com.chemaxon.dif.db.api.field.ColumnlessFieldDataTypeAbstractImpl;
import com.chemaxon.dif.db.api.field.FieldAbstract;
import com.chemaxon.dif.db.api.item.DBItemAbstractImpl;
import com.chemaxon.dif.db.api.item.SharedObjectCapImpl;
import com.chemaxon.dif.db.api.item.SharedObjectOwnerCapImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DFFieldCalculatedCapability;
import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.ddl.DFUserItem;
import com.im.df.api.friend.db.DBImplPrivateConstants;
import com.im.df.api.support.Calculable;
import com.im.df.api.support.CalculableGroovyTemplate;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.Scriptable;
import com.im.df.api.util.CalculatedReturnType;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.DBSchemaUtilities;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;

/**
 * Field capable to calculate its value.
 *
 */
public final class CalculatedField extends ColumnlessFieldAbstractImpl //
        implements DFFieldCalculatedCapability, DFUserItem {

    public final static String GROOVY_LANG = "groovy"; // NOI18N
    /**
     * Null until initCalcTemplate, setCalcTemplate or handleChanges sets it. getXmlBean,
     * getParams, getScriptable and getCalcTemplate all rely on it being set.
     */
    private CalculableGroovyTemplate calcTemplate;
    /**
     * Set by the constructor from the implementation type; getFieldClass, getTypeCapability and
     * getConvertor all derive from it.
     */
    private CalculatedReturnType calcRetType;

    public CalculatedField(DFEntity parent, String id, String name, String desc, //
            String type, int tableIndex, List<PropInfo> xAttrs, String owner, int sharing, boolean iAmOwner) {
        super(id, name, desc);
        // init runs before the return type is set, and setting the return type also adds its data
        // type capability to the field.
        init(parent, type, xAttrs);
        setCalculatedReturnType(type);
        // With no owner, the field gets no sharing capability. Otherwise the owner variant is used
        // when the current user owns it, and the plain shared variant for everyone else.
        if (owner != null) {
            addCapability(iAmOwner ? (DFCapability) new SharedObjectOwnerCapImpl(this, sharing, owner) : //
                    new SharedObjectCapImpl(this, sharing, owner));
        }
    }

    protected ColumnlessFieldDataTypeAbstractImpl createFieldType(String type, DFEntity entity, List<PropInfo> xAttrs) {
        // The implementation type is first turned into a capability type, from which a basic
        // column-less data type is built for the entity with the extra attributes.
        String capabilityType = DBImplPrivateConstants.getCapabilityType(type);
        ColumnlessFieldDataTypeAbstractImpl dtImpl = DBSchemaUtilities.createBasicFieldType(entity, //
                capabilityType, null, xAttrs);
        return dtImpl;
    }

    /**
     * Returns the superclass bean extended with the calculated template info built from the
     * current template.
     */
    @Override
    public FieldInfo getXmlBean() {
        FieldInfo bean = (FieldInfo) super.getXmlBean();
        FieldInfo.Script script = calcTemplate.getScript();
        List<String> fieldIds = new ArrayList<String>();
        List<FieldInfo.CalcFieldArgInfo> calcArgs = new ArrayList<FieldInfo.CalcFieldArgInfo>();
        // One pass over the field mapping fills the field ids and the argument infos in the same
        // order, so the i-th id belongs to the i-th argument. CalculatedTemplates pairs them this
        // way when reading the bean back.
        for (Map.Entry<String, CalculableGroovyTemplate.FieldDetails> entry : calcTemplate.getFieldsMapping().entrySet()) {
            CalculableGroovyTemplate.FieldDetails fieldDetail = entry.getValue();
            fieldIds.add(fieldDetail.getFieldId());
            calcArgs.add(new FieldInfo.CalcFieldArgInfo(fieldDetail.getCalcOperation().toString(), entry.getKey(), //
                    fieldDetail.getRelationshipId(), fieldDetail.getTestValue(), fieldDetail.getParams()));
        }
        FieldInfo.CalculatedTemplateInfo groovyTemplate = FieldInfo.CalculatedTemplateInfo.createCalcTemplateInfo(script, //
                fieldIds, calcArgs);
        return new FieldInfo(bean, groovyTemplate);
    }

    private void setCalculatedReturnType(String type) {
        // Removing the previous return type's capability first leaves only one return type data
        // type capability on the field. On the constructor's call there is nothing to remove yet.
        if (calcRetType != null) {
            removeCapability(calcRetType.getDataTypeCapability());
        }
        calcRetType = getReturnTypeFromType(type);
        addCapability(calcRetType.getDataTypeCapability());
    }

    /**
     * Maps exactly four calculated implementation types (text, integer, decimal and boolean) to
     * their return type. Any other string, null included, throws IllegalArgumentException, so the
     * constructor fails for unknown types.
     */
    public static CalculatedReturnType getReturnTypeFromType(String type) {
        CalculatedReturnType calcRetType;
        if ("IJC_Default_Implementation_v1_DBCalculatedField#IJC_Default_Implementation_v1_DBTextImplWrapper".equals(type)) {
            calcRetType = CalculatedReturnType.TEXT;
        } else if ("IJC_Default_Implementation_v1_DBCalculatedField#IJC_Default_Implementation_v1_DBIntegerImplWrapper".equals(type)) {
            calcRetType = CalculatedReturnType.INTEGER;
        } else if ("IJC_Default_Implementation_v1_DBCalculatedField#IJC_Default_Implementation_v1_DBFloatFieldWrapper".equals(type)) {
            calcRetType = CalculatedReturnType.DECIMAL;
        } else if ("IJC_Default_Implementation_v1_DBCalculatedField#IJC_Default_Implementation_v1_DBBooleanImplWrapper".equals(type)) {
            calcRetType = CalculatedReturnType.BOOLEAN;
        } else {
            throw new IllegalArgumentException("Illegal type: " + type);
        }
        return calcRetType;
    }

    /**
     * Returns a localised error message when a script result does not fit the return type, or null
     * when it does. A null value is always accepted.
     */
    public static String checkReturnValue(CalculatedReturnType retType, Object val) {
        if (val == null) {
            return null;
        }
        String typeError = null;
        switch (retType) {
            case BOOLEAN:
                // Any String or Boolean is accepted; the content of a String is not checked.
                if (!(val instanceof String) && !(val instanceof Boolean)) {
                    typeError = NbBundle.getMessage(CalculatedField.class, "CalculatedField.msg.invalidBoolean", val); // NOI18N
                }
                break;
            case DECIMAL: // float
                // A string must parse as a number, with Float or Double depending on the single
                // precision setting. For example, "1.5" passes while "abc" yields the invalid
                // float message, and any other non-Number object fails too.
                if (val instanceof String) {
                    try {
                        if (DFFieldFloatCapability.SINGLE_PRECISION) {
                            Float.valueOf((String) val);
                        } else {
                            Double.valueOf((String) val);
                        }
                    } catch (NumberFormatException nfe) {
                        typeError = NbBundle.getMessage(CalculatedField.class, "CalculatedField.msg.invalidFloat", val); // NOI18N
                    }
                } else if (!(val instanceof Number)) {
                    typeError = NbBundle.getMessage(CalculatedField.class, "CalculatedField.msg.invalidFloat", val); // NOI18N
                }
                break;
            case INTEGER:
                // Strings must parse with Integer.valueOf, so "2.5" or a value beyond int range is
                // rejected. Any Number object passes, even a Double.
                if (val instanceof String) {
                    try {
                        Integer.valueOf((String) val);
                    } catch (NumberFormatException nfe) {
                        typeError = NbBundle.getMessage(CalculatedField.class, "CalculatedField.msg.invalidInteger", val); // NOI18N
                    }
                } else if (!(val instanceof Number)) {
                    typeError = NbBundle.getMessage(CalculatedField.class, "CalculatedField.msg.invalidInteger", val); // NOI18N
                }
                break;
            // Text accepts any value.
            case TEXT:
                break;
            default:
                // Reached only for a CalculatedReturnType constant not handled above.
                throw new IllegalStateException("Not supported return type: " + retType);
        }
        return typeError;
    }

    public CalculatedReturnType getCalculatedReturnType() {
        return calcRetType;
    }

    /**
     * Only stores the template: it neither persists the change nor fires a property change, unlike
     * setCalcTemplate and handleChanges.
     */
    public void initCalcTemplate(CalculableGroovyTemplate template) {
        calcTemplate = template;
    }

    private void handleUpateCalcTemplate(ItemPersistentInfo ipi) {
        FieldInfo fo = (FieldInfo) ipi;
        CalculableGroovyTemplate old = calcTemplate;
        // Rebuilds the template from the new bean's template info and fires a calcTemplate change
        // with the old and new template. It then reloads the entity's data through the schema's
        // data provider.
        calcTemplate = CalculatedTemplates.createCalcTemplate(fo.getCalculatedTemplate(), getFieldClass(), getEntity());
        firePropertyChange("calcTemplate", old, calcTemplate);
        DFSchema schema = DFSchemas.find(this);
        schema.getDataProvider().getEntityDataProvider(getEntity()).reloadData();
    }

    /**
     * Applies an incoming persistent change: name, description and extra attributes first, then
     * the template. The bean must be a FieldInfo that carries template info.
     */
    public void handleChanges(ItemPersistentInfo nue) {
        handleUpdateName(nue.getName());
        handleUpdateDescription(nue.getDescription());
        handleXAttrs(nue);
        handleUpateCalcTemplate(nue);
    }

    public static CalculatedField createInstance(DFEntity parent, String id, String name, String desc, //
            String type, int tableIndex, DFEnvironmentRW rw, List<PropInfo> xAttrs, String owner, int sharing, boolean iAmOwner) {
        return new CalculatedField(parent, id, name, desc, type, tableIndex, xAttrs, owner, sharing, iAmOwner);
    }

    public static CalculatedField createInstance(DBEntityAbstractImpl parent, FieldInfo dto, DFEnvironmentRW env) {
        // Ownership is decided by comparing the schema's user name with the owner in the bean.
        boolean iAmOwner = parent.getSchemaImpl().getUsername().equals(dto.getOwner());
        return createInstance(parent, dto.getId(), dto.getName(), dto.getDescription(), dto.getImplType(), dto.getTableIndex(), env, //
                dto.getXAttributes(), dto.getOwner(), dto.getSharing(), iAmOwner);
    }

    public DFField[] getParams() {
        return calcTemplate.getParams();
    }

    public Scriptable getScriptable() {
        return calcTemplate;
    }

    public DFFieldDataTypeCapability getTypeCapability() {
        return calcRetType.getDataTypeCapability();
    }

    @Override
    public Class getFieldClass() {
        return calcRetType.getFieldClass();
    }

    @Override
    public DFDataConvertor getConvertor() {
        // The convertor is looked up by the class of the return type's data type capability.
        return DIFUtilities.findConvertorFor(getTypeCapability().getClass());
    }

    public boolean isSortable() {
        return true;
    }

    public boolean isQueryable() {
        return true;
    }

    public Calculable getCalcTemplate() {
        return calcTemplate;
    }

    /**
     * Requires a valid lock in the environment. The updater persists the change first, and the
     * field's own template is replaced only after execute returns, so a failure leaves the old
     * template in place.
     */
    public void setCalcTemplate(Calculable template, DFEnvironmentRW env) {
        if (!env.getLock().isValid()) {
            throw new IllegalStateException("Invalid lock.");
        }
        FUUpdater updater = (FUUpdater) createUpdater();
        updater.setCalcTemplate((CalculableGroovyTemplate) template);
        updater.execute(env);
        calcTemplate = (CalculableGroovyTemplate) template;
    }

    /**
     * Returns an FUUpdater, which adds template handling to the inherited name and description
     * handling.
     */
    public DBItemAbstractImpl.AbstractUpdater createUpdater() {
        return new FUUpdater();
    }

    /**
     * Updater that carries a pending template alongside name and description changes.
     */
    private final class FUUpdater extends FieldAbstract.FUpdater {

        /**
         * Pending template, kept apart from the field's current one, which setCalcTemplate on the
         * field assigns only after execute.
         */
        private CalculableGroovyTemplate calcTemplate;

        private FUUpdater() {
            super(CalculatedField.this);
        }

        protected void handleChanges(DFEnvironmentRW env) {
            handleName();
            handleDescription();
            handleGroovyTemplate();
        }

        private void setCalcTemplate(CalculableGroovyTemplate calcTemplate) {
            this.calcTemplate = calcTemplate;
            // Recording the property name is what makes handleGroovyTemplate act; without it the
            // pending template is ignored.
            updatedProps.add("calcTemplate");
        }

        private void handleGroovyTemplate() {
            // Serialises the pending template the same way as getXmlBean, as parallel field id and
            // argument lists, and replaces the new field info with one carrying that template.
            if (updatedProps.contains("calcTemplate")) {
                List<FieldInfo.CalcFieldArgInfo> calcFieldArgInfos = new ArrayList<FieldInfo.CalcFieldArgInfo>();
                List<String> fields = new ArrayList<String>();
                for (Map.Entry<String, CalculableGroovyTemplate.FieldDetails> entry : calcTemplate.getFieldsMapping().entrySet()) {
                    CalculableGroovyTemplate.FieldDetails fd = entry.getValue();
                    fd.getCalcOperation().name();
                    calcFieldArgInfos.add(new FieldInfo.CalcFieldArgInfo(fd.getCalcOperation().toString(), entry.getKey(), //
                            fd.getRelationshipId(), fd.getTestValue(), fd.getParams()));
                    fields.add(fd.getFieldId());
                }
                FieldInfo.CalculatedTemplateInfo info = FieldInfo.CalculatedTemplateInfo.createCalcTemplateInfo(calcTemplate.getScript(), //
                        fields, calcFieldArgInfos);
                FieldInfo newFI = (FieldInfo) getNewFI();
                setNewFI(newFI.updateCalculatedTemplate(info));
            }
        }
    }
}
