/*
 * Turns the calculated template info of a field bean into a Groovy template for an entity. Each
 * argument info becomes a field detail keyed by its variable name. The script, that map and the
 * result class together make up the template.
 */
package com.im.df.impl.db.field;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.support.CalculableGroovyTemplate;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Construction methods for scripts anchored to field under DB implementation.
 */
final class CalculatedTemplates {

    private CalculatedTemplates() {
    }

    public static CalculableGroovyTemplate createCalcTemplate(FieldInfo.CalculatedTemplateInfo xmlCalcTemplate, //
            Class<?> fieldClass, DFEntity entity) {
        List<String> fields = xmlCalcTemplate.getFields();
        // A LinkedHashMap keeps the arguments in bean order, so writing them back from the mapping
        // gives the same order.
        Map<String, CalculableGroovyTemplate.FieldDetails> nameToField = new LinkedHashMap<String, CalculableGroovyTemplate.FieldDetails>();
        List<FieldInfo.CalcFieldArgInfo> variables = xmlCalcTemplate.getCalcFieldArgInfos();
        // The i-th argument uses the i-th field id, so fields must hold at least as many ids as
        // there are arguments. The calc type must name a CalcOperation constant, or valueOf
        // throws.
        for (int i = 0; i < variables.size(); i++) {
            FieldInfo.CalcFieldArgInfo variable = variables.get(i);
            CalculableGroovyTemplate.FieldDetails fd = new CalculableGroovyTemplate.FieldDetails(entity, //
                    fields.get(i), variable.getRelationshipId(), CalculableGroovyTemplate.CalcOperation.valueOf(variable.getCalcType()), //
                    variable.getTestValue(), variable.getCalcAttributes());
            // When a variable name repeats, only the last argument with that name is kept.
            nameToField.put(variable.getCalcVariableName(), fd);
        }
        CalculableGroovyTemplate calcTemplate = new CalculableGroovyTemplate(entity, xmlCalcTemplate.getScript(), //
                nameToField, (Class) fieldClass);
        return calcTemplate;
    }
}
