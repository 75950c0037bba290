/*
 * A column-less URL field whose value comes from a calc template rather than a stored column. Its
 * data-type object, a FieldURLDynamicDataTypeImpl found among the capabilities once init has run,
 * holds the template, and this class delegates template reads and the convertor to it.
 * setCalcTemplate first runs an updater that writes the template into the pending FieldInfo and
 * then stores it on the data type. getXmlBean rebuilds the FieldInfo with template info made from
 * the parameter field ids.
 */
package com.im.df.impl.db.field;

import com.chemaxon.dif.db.api.field.ColumnlessFieldAbstractImpl;
import com.chemaxon.dif.db.api.field.ColumnlessFieldDataTypeAbstractImpl;
import com.chemaxon.dif.db.api.field.FieldAbstract;
import com.chemaxon.dif.db.api.item.DBItemAbstractImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DFFieldCalcCapability;
import com.im.df.api.capabilities.DFFieldURLCapability;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.db.DBImplPrivateConstants;
import com.im.df.api.support.CalcTemplate;
import com.im.df.api.support.Calculable;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.DBSchemaUtilities;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.PropInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public final class FieldURLDynamic extends ColumnlessFieldAbstractImpl implements DFFieldURLCapability, DFFieldCalcCapability {

    private static final Logger LOG = Logger.getLogger(FieldURLDynamic.class.getName());
    private final FieldURLDynamicDataTypeImpl fieldURLDynamicImpl;

    public FieldURLDynamic(DFEntity parent, String id, String name, String desc, String type, List<PropInfo> xAttrs) {
        super(id, name, desc);
        init(parent, type, xAttrs);
        // Must run after init, which registers the data-type capability; the cast assumes the type
        // string maps to FieldURLDynamicDataTypeImpl.
        fieldURLDynamicImpl = (FieldURLDynamicDataTypeImpl) DIFUtilities.findCapability(this, FieldURLDynamicDataTypeImpl.class);
    }

    protected ColumnlessFieldDataTypeAbstractImpl createFieldType(String type, DFEntity entity, List<PropInfo> xAttrs) {
        String capabilityType = DBImplPrivateConstants.getCapabilityType(type);
        // No column names are passed because this field has no columns.
        ColumnlessFieldDataTypeAbstractImpl dtImpl = DBSchemaUtilities.createBasicFieldType(entity, capabilityType, null, xAttrs);
        return dtImpl;
    }

    public void initTemplate(CalcTemplate calcTemplate) {
        // Stores the template with a null environment and without an updater, so nothing is
        // written back to the FieldInfo; DBFields uses this while building the field from a DTO.
        fieldURLDynamicImpl.setCalcTemplate(calcTemplate, null);
    }

    public static FieldURLDynamic createInstance(DFEntity parent, FieldInfo dto, DFEnvironmentRW env) {
        return createInstance(parent, dto.getId(), dto.getName(), dto.getDescription(), dto.getImplType(), env, dto.getXAttributes());
    }

    public static FieldURLDynamic createInstance(DFEntity parent, String id, String name, String desc, String implType, DFEnvironmentRW rw, List<PropInfo> xAttrs) {
        FieldURLDynamic inst = new FieldURLDynamic(parent, id, name, desc, implType, xAttrs);
        // Every instance made through the factories gets a mime-type capability declared as not
        // nullable.
        inst.addCapability(new DFFieldMimeTypeCapabilityImpl(inst, false));
        return inst;
    }

    @Override
    public FieldInfo getXmlBean() {
        FieldInfo bean = (FieldInfo) super.getXmlBean();
        // Wraps the base bean in a copy that also carries the current template info, which is null
        // when no template is set.
        return new FieldInfo(bean, templateInfo((CalcTemplate) getCalcTemplate()));
    }

    /**
     * A null template gives null; otherwise the parameter ids are listed in order, e.g. parameters
     * with ids "f1" and "f2" give ["f1","f2"], and null parameters give an empty list.
     */
    private static FieldInfo.CalculatedTemplateInfo templateInfo(CalcTemplate ct) {
        List<String> fieldsList = new ArrayList<String>();
        FieldInfo.CalculatedTemplateInfo xmlCalcTemplate = null;
        if (ct != null) {
            DFField[] fields = ct.getParams();
            if (fields != null) {
                for (int i = 0; i < fields.length; i++) {
                    fieldsList.add(fields[i].getId());
                }
            }
            xmlCalcTemplate = FieldInfo.CalculatedTemplateInfo.createUrlTemplateInfo(ct.getFormatPattern(), fieldsList);
        }
        return xmlCalcTemplate;
    }

    // FIELD INTERFACE IMPLEMENTATION
    public boolean isSortable(){
        // Always false.
        return false;
    }
    
    // CALCULATED FIELD IMPLEMENTATION
    @Override
    public Calculable getCalcTemplate() {
        return fieldURLDynamicImpl.getCalcTemplate();
    }

    @Override
    public void setCalcTemplate(Calculable calcTemplate, DFEnvironmentRW env) {
        // The updater runs first, writing the template into the FieldInfo; only after execute
        // returns is the in-memory template replaced, so a failing execute leaves the old template
        // in place.
        FUUpdater updater = new FUUpdater();
        updater.setCalcTemplate((CalcTemplate) calcTemplate);
        updater.execute(env);
        fieldURLDynamicImpl.setCalcTemplate((CalcTemplate) calcTemplate, env);
    }

    @Override
    public DFDataConvertor getConvertor() {
        return fieldURLDynamicImpl.getConvertor();
    }

    public String getDataTypeName() {
        return NbBundle.getMessage(FieldURLDynamic.class, "FieldURLDynamic.lbl.dynamicURL");
    }

    public DBItemAbstractImpl.AbstractUpdater createUpdater() {
        return new FUUpdater();
    }

    private final class FUUpdater extends FieldAbstract.FUpdater {

        private CalcTemplate calcTemplate;

        private FUUpdater() {
            super(FieldURLDynamic.this);
        }

        private void setCalcTemplate(CalcTemplate calcTemplate) {
            this.calcTemplate = calcTemplate;
            // Recording the property name is what lets handleChanges know the template must be
            // written.
            updatedProps.add("calcTemplate");
        }

        /**
         * Applies the name, the description and the template.
         */
        protected void handleChanges(DFEnvironmentRW env) {
            handleName();
            handleDescription();
            if (updatedProps.contains("calcTemplate")) {
                // Replaces the pending FieldInfo with a copy carrying the new template info; a
                // null template writes null info.
                setNewFI(((FieldInfo) getNewFI()).updateCalculatedTemplate(templateInfo(calcTemplate)));
            }
        }
    }
    
}
