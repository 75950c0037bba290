/*
 * Exercises calculated fields end to end: a stored field definition becomes a CalculatedField
 * whose Groovy template computes row values, and templates are also built directly to check test
 * values, return-type checks and compile errors. Rows passed to getValue are maps keyed by field
 * id. getTestValue takes maps keyed by script variable and falls back to each variable's own test
 * value. Results come back wrapped, and errors surface as ScriptException either at once or when
 * the wrapper is unwrapped. All tests share one fake entity over fields with the ids f1 and f2.
 */
package com.im.df.impl.db.field;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.im.df.api.Fakes;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.calculated.DFWrappedValue;
import com.im.df.api.support.CalculableGroovyTemplate;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.CalculatedReturnType;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.script.ScriptException;
import org.junit.jupiter.api.Test;
import org.openide.util.NbBundle;

class CalculatedFieldTest {

    /**
     * Calculated type whose field class the first test expects to be Double.
     */
    private static final String DECIMAL_TYPE =
            "IJC_Default_Implementation_v1_DBCalculatedField#IJC_Default_Implementation_v1_DBFloatFieldWrapper";
    /**
     * Calculated type turned into an integer return type by getReturnTypeFromType.
     */
    private static final String INTEGER_TYPE =
            "IJC_Default_Implementation_v1_DBCalculatedField#IJC_Default_Implementation_v1_DBIntegerImplWrapper";

    /**
     * Fields whose getId answers f1 and f2; rows and stored templates refer to them only by these
     * ids.
     */
    private final DFField price = Fakes.fake(DFField.class, "price", Map.of("getId", "f1"));
    private final DFField count = Fakes.fake(DFField.class, "count", Map.of("getId", "f2"));
    /**
     * Built after both fields, because field initializers run in order; the entity looks its
     * fields up by id through a container over this pair.
     */
    private final DFEntity entity = entityWith(price, count);

    @Test
    void calculatedFieldFromItsStoredDefinitionComputesTheValueOfARow() throws ScriptException {
        // The stored definition binds a to f1 and b to f2 in that order, so a is price and b is
        // count.
        FieldInfo dto = calculatedField(DECIMAL_TYPE, "a * b + 1");

        // The params come out in the order of the stored field ids, which the assertion below
        // checks.
        CalculatedField fld = (CalculatedField) new CalculatedAndDynamicFieldFromDTO().createField("joe", entity, dto, null);

        assertEquals(Double.class, fld.getFieldClass());
        assertArrayEquals(new DFField[]{price, count}, fld.getParams());
        Map<String, Object> row = new HashMap<>();
        row.put("f1", 2.5);
        row.put("f2", 4);
        // Traced: a = 2.5 and b = 4 give 2.5 * 4 + 1 = 11.0, a Double as the field class says.
        Object value = fld.getCalcTemplate().getValue(row);
        assertEquals(11.0, ((DFWrappedValue) value).getUnwrappedValue());
        // a calculated field reading this one gets the computed value, not the wrapper
        row.put("c1", value);
        // x reads the field with id c1 by VALUE, so the row entry put just above feeds it: 11.0 *
        // 2 = 22.0.
        CalculableGroovyTemplate twice = new CalculableGroovyTemplate(entity, new FieldInfo.Script("x * 2"),
                Map.of("x", new CalculableGroovyTemplate.FieldDetails(entity, "c1", null,
                        CalculableGroovyTemplate.CalcOperation.VALUE, null, null)), Double.class);
        assertEquals(22.0, ((DFWrappedValue) twice.getValue(row)).getUnwrappedValue());
        // the template is stored again with the variables paired with their fields
        FieldInfo.CalculatedTemplateInfo stored = fld.getXmlBean().getCalculatedTemplate();
        // Stored field ids keep the parameter order, and argument 1 pairs b with f2.
        assertEquals(List.of("f1", "f2"), stored.getFields());
        assertEquals("b", stored.getCalcFieldArgInfos().get(1).getCalcVariableName());
    }

    @Test
    void templateOfTheWrongReturnTypeIsRejectedWithTheMessage() throws ScriptException {
        // as the options of a new calculated field validate the script
        CalculatedReturnType type = CalculatedField.getReturnTypeFromType(INTEGER_TYPE);
        // A quoted Groovy string, so the script yields text that cannot be read as an integer
        // whatever the variables hold.
        CalculableGroovyTemplate template = new CalculableGroovyTemplate(entity, new FieldInfo.Script("'n/a'"),
                mapping(), type.getFieldClass());

        // No overrides, so the mapping's own test values 2 and 3 are bound, though the script
        // ignores them.
        Object testValue = template.getTestValue(new HashMap<>());

        assertEquals(NbBundle.getMessage(CalculatedField.class, "CalculatedField.msg.invalidInteger", "n/a"),
                CalculatedField.checkReturnValue(type, testValue));
        // computing it for a row fails as well
        Object value = template.getValue(Map.of("f1", 1, "f2", 2));
        // getValue itself does not throw; the failure is held in the wrapper and raised as
        // ScriptException only on unwrapping.
        assertThrows(ScriptException.class, () -> ((DFWrappedValue) value).getUnwrappedValue());
    }

    @Test
    void testValuesOfTheVariablesAreUsedAndNumericTextIsAnInteger() throws ScriptException {
        CalculableGroovyTemplate template = new CalculableGroovyTemplate(entity, new FieldInfo.Script("a + b"),
                mapping(), Integer.class);

        // Only a is overridden with "4"; b keeps its test value "3", and since both are strings
        // Groovy concatenates them to "43" instead of adding.
        Object testValue = template.getTestValue(Map.of("a", "4"));

        assertEquals("43", testValue);
        // A null result means the check passed: text of digits counts as an integer.
        assertNull(CalculatedField.checkReturnValue(CalculatedReturnType.INTEGER, testValue));
        // For a row the string values of f1 and f2 concatenate the same way, and the result is
        // delivered as the Integer 43.
        assertEquals(43, ((DFWrappedValue) template.getValue(Map.of("f1", "4", "f2", "3"))).getUnwrappedValue());
    }

    @Test
    void scriptThatDoesNotCompileIsAScriptException() {
        CalculableGroovyTemplate template = new CalculableGroovyTemplate(entity, new FieldInfo.Script("a +* b"),
                mapping(), Integer.class);

        // The malformed operator fails at compile time, before any variable value matters, so even
        // an empty override map throws.
        assertThrows(ScriptException.class, () -> template.getTestValue(Map.of()));
    }

    /** Variables a (price) and b (count) with the test values 2 and 3. */
    private Map<String, CalculableGroovyTemplate.FieldDetails> mapping() {
        // Insertion order keeps a before b.
        Map<String, CalculableGroovyTemplate.FieldDetails> m = new LinkedHashMap<>();
        // a names its field by id and b by the field object, covering both constructor forms; "2"
        // and "3" are the test values used when getTestValue gets no override.
        m.put("a", new CalculableGroovyTemplate.FieldDetails(entity, "f1", null,
                CalculableGroovyTemplate.CalcOperation.VALUE, "2", null));
        m.put("b", new CalculableGroovyTemplate.FieldDetails(entity, count, null,
                CalculableGroovyTemplate.CalcOperation.VALUE, "3", null));
        return m;
    }

    private static FieldInfo calculatedField(String type, String code) {
        // Arguments are positional: the first pairs with f1 and the second with f2, matching the
        // id list below.
        List<FieldInfo.CalcFieldArgInfo> args = List.of(
                new FieldInfo.CalcFieldArgInfo("VALUE", "a", null, "2", null),
                new FieldInfo.CalcFieldArgInfo("VALUE", "b", null, "3", null));
        // The calculated field's own id is c1, the key the first test uses to feed its value into
        // a second template.
        return new FieldInfo("c1", "total", type, AbstractFieldInfo.Required.AUTO, null, null, null, 0, null, 0,
                FieldInfo.CalculatedTemplateInfo.createCalcTemplateInfo(new FieldInfo.Script(code), List.of("f1", "f2"),
                        args));
    }

    private static DFEntity entityWith(DFField... fields) {
        // A list of its own, so the container does not write through to the varargs array.
        List<DFField> items = new ArrayList<>(Arrays.asList(fields));
        DFContainer<DFField> container = new DFContainer<DFField>() {
            @Override
            public List<DFNewType<DFField>> getNewTypes() {
                return List.of();
            }

            @Override
            public List<DFField> getItems() {
                return items;
            }

            @Override
            public List<String> getAllItemIds() {
                List<String> ids = new ArrayList<>();
                // Ids come out in field order, f1 then f2.
                items.forEach(f -> ids.add(f.getId()));
                return ids;
            }

            @Override
            public DFField findItemById(String id) {
                // Linear search by id; an unknown id gives null rather than an exception.
                return items.stream().filter(f -> f.getId().equals(id)).findFirst().orElse(null);
            }
        };
        // The entity is given this container as its fields and the name entity.
        return Fakes.fake(DFEntity.class, "entity", Map.of("getFields", container, "getName", "entity"));
    }
}
