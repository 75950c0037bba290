/*
 * Builds a dynamic URL field or a calculated field from a field info bean, choosing between them
 * by its implementation type, and then attaches the template the bean carries. Dynamic URL fields
 * get a CalcTemplate built from a format pattern and field ids. Calculated fields get a Groovy
 * template whose result class comes from the field's own return type.
 */
package com.im.df.impl.db.field;

import com.chemaxon.dif.db.spi.field.FieldFromDTOProvider;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.db.DBImplConstants;
import com.im.df.api.support.CalcTemplate;
import com.im.df.api.support.CalculableGroovyTemplate;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.List;

/**
 * Creates field implementation based on FieldInfo bean.
 *
 */
public class CalculatedAndDynamicFieldFromDTO implements FieldFromDTOProvider {

    @Override
    public DFField createField(String username, DFEntity entity, AbstractFieldInfo fldInfo, DFEnvironmentRW rw) {
        String id = fldInfo.getId();
        String name = fldInfo.getName();
        String desc = fldInfo.getDescription();
        String type = fldInfo.getImplType();
        DFField fld;
        // The dynamic URL test runs first, so a type that passed both checks would become a URL
        // field.
        if (DBImplConstants.isDynamicURLField(type)) {
            fld = FieldURLDynamic.createInstance(entity, id, name, desc, type, rw, fldInfo.getXAttributes());
        } else if (DBImplConstants.isCalculatedField(type)) {
            int tableIndex = ((FieldInfo) fldInfo).getTableIndex();
            // Ownership compares the given username with the bean's owner, so username must not be
            // null.
            fld = CalculatedField.createInstance(entity, id, name, desc, type, tableIndex, rw, fldInfo.getXAttributes(), fldInfo.getOwner(), fldInfo.getSharing(), username.equals(fldInfo.getOwner()));
        } else {
            // Types of neither kind yield null, and no template work is done.
            return null;
        }
        // This cast applies to both kinds of field, so the bean must be a FieldInfo here as well.
        FieldInfo.CalculatedTemplateInfo xmlCalcTemplate = ((FieldInfo) fldInfo).getCalculatedTemplate();
        // Without template info in the bean, the field is returned with no template set.
        if (xmlCalcTemplate != null) {
            List<String> fields = xmlCalcTemplate.getFields();
            if (fld instanceof FieldURLDynamic) {
                CalcTemplate calcTemplate = CalcTemplate.create(xmlCalcTemplate.getFormatPattern(), //
                        fields.toArray(new String[fields.size()]), entity);
                ((FieldURLDynamic) fld).initTemplate(calcTemplate);
            } else {
                // fld.getFieldClass() here is the class of the return type chosen when the field
                // was constructed from its implementation type.
                CalculableGroovyTemplate calcTemplate = CalculatedTemplates.createCalcTemplate(xmlCalcTemplate, //
                        fld.getFieldClass(), entity);
                ((CalculatedField) fld).initCalcTemplate(calcTemplate);
            }
        }
        return fld;
    }
}
