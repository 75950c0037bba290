/*
 * Static factories that turn a FieldInfo DTO into a calculated field, a dynamic URL field or a
 * standard field of a given entity. Each one builds the field and calls initField, which sets the
 * type and the Required values allowed. The calculated and dynamic URL factories also build their
 * templates from the DTO's template info, resolving each referenced field id in the entity itself
 * or through a relationship.
 */
package com.im.df.impl.db.field;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DFFieldCalcCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.CalcTemplate;
import com.im.df.api.support.CalculableGroovyTemplate;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.DBSchemaUtilities;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class DBFields {

    private DBFields() {
    }

    public static DFField createCalculatedField(FieldInfo dto, DFEnvironmentRW env, DBEntityAbstractImpl entityImpl) {
        CalculatedField fld = CalculatedField.createInstance(entityImpl, dto, env);
        // The Required value is looked up by its enum name; a name with no match in
        // DFField.Required makes valueOf throw IllegalArgumentException.
        initField(dto, fld, DFField.Required.valueOf(dto.getRequired().toString()), entityImpl);
        FieldInfo.CalculatedTemplateInfo ct = dto.getCalculatedTemplate();
        // LinkedHashMap keeps the variables in argument order; a repeated variable name overwrites
        // the earlier entry.
        Map<String, CalculableGroovyTemplate.FieldDetails> nameToField = new LinkedHashMap<String, CalculableGroovyTemplate.FieldDetails>();
        List<FieldInfo.CalcFieldArgInfo> cfis = ct.getCalcFieldArgInfos();
        // The i-th argument info is paired with the i-th field id of the template, so both lists
        // must be aligned and the field list at least as long.
        for (int i = 0; i < cfis.size(); i++) {
            FieldInfo.CalcFieldArgInfo variable = cfis.get(i);
            DFField field = getField(ct.getFields().get(i), variable, entityImpl);
            // A field id that resolves nowhere is skipped, so the template is built without that
            // variable.
            if (field != null) {
                CalculableGroovyTemplate.FieldDetails fd = new CalculableGroovyTemplate.FieldDetails(entityImpl, field, variable.getRelationshipId(), CalculableGroovyTemplate.CalcOperation.valueOf(variable.getCalcType()), variable.getTestValue(), variable.getCalcAttributes());
                nameToField.put(variable.getCalcVariableName(), fd);
            }
        }
        fld.initCalcTemplate(new CalculableGroovyTemplate(entityImpl, ct.getScript(), nameToField, fld.getFieldClass()));
        return fld;
    }

    public static FieldURLDynamic createDynamicUrlField(FieldInfo dto, DFEnvironmentRW env, DBEntityAbstractImpl entityImpl) {
        FieldURLDynamic fld = FieldURLDynamic.createInstance(entityImpl, dto, env);
        FieldInfo.CalculatedTemplateInfo cti = dto.getCalculatedTemplate();
        DFFieldCalcCapability cap = (DFFieldCalcCapability) DIFUtilities.findCapability(fld, DFFieldCalcCapability.class);
        // The template is set only when the field exposes the calc capability and the DTO carries
        // template info; unlike the calculated field, it is set before initField.
        if (cap != null && cti != null) {
            List<String> fieldsList = cti.getFields();
            CalcTemplate calcTemplate = CalcTemplate.create(cti.getFormatPattern(), fieldsList.toArray(new String[fieldsList.size()]), entityImpl);
            fld.initTemplate(calcTemplate);
        }
        initField(dto, fld, DFField.Required.valueOf(dto.getRequired().toString()), entityImpl);
        return fld;
    }

    public static DBFieldStandard createStandardField(FieldInfo dto, DFEnvironmentRW env, DBEntityAbstractImpl entityImpl) {
        DBFieldStandard fld = DBFieldStandard.createInstance(entityImpl, dto);
        initField(dto, fld, DFField.Required.valueOf(dto.getRequired().toString()), entityImpl);
        return fld;
    }

    private static void initField(FieldInfo dto, DFField fld, DFField.Required required, DBEntityAbstractImpl dbEntityAbstractImpl) {
        DFField.Required[] validRequireds;
        // The entity's id field may only be AUTO; for example, when the DTO id equals
        // getIdFieldId() the allowed values are {AUTO}, otherwise FALSE, TRUE and AUTO.
        if (dbEntityAbstractImpl.getIdFieldId().equals(dto.getId())) {
            validRequireds = new DFField.Required[]{DFField.Required.AUTO};
        } else {
            validRequireds = new DFField.Required[]{DFField.Required.FALSE, DFField.Required.TRUE, DFField.Required.AUTO};
        }

        DBSchemaUtilities.initType(fld, false, required, validRequireds, null);
    }

    /**
     * Looks the id up in this entity first, then in the source entity and finally the destination
     * entity of the relationship's forward direction, returning null when none holds it; the
     * relationship id must resolve whenever the field is not local.
     */
    private static DFField getField(String id, FieldInfo.CalcFieldArgInfo variable, DBEntityAbstractImpl entityImpl) {
        DFField field;

        // is it from the same entity
        field = entityImpl.getFields().findItemById(id);
        if (field != null) {
            return field;
        }
        // it isn't, use relationship to find it
        DFRelationship relationship = entityImpl.getSchema().getRelationships().findItemById(variable.getRelationshipId());
        DFRelationship.Direction forward = relationship.getForward();
        // search in src entity of relationship
        field = forward.getSrcField().getEntity().getFields().findItemById(id);
        if (field != null) {
            return field;
        }
        // search in dest entity of relationship
        return forward.getDestField().getEntity().getFields().findItemById(id);
    }
    
}
