package com.im.df.api.support;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.dml.calculated.DFWrappedValue;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.script.ScriptException;
import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * A Groovy script over the values of other fields of the row: each variable of the script is bound
 * to the value of one field. The value of a row is computed when it is unwrapped and is converted
 * to the class of the calculated field.
 */
public final class CalculableGroovyTemplate implements Calculable, Scriptable {

    private final FieldInfo.Script script;
    private final Map<String, FieldDetails> fieldsMapping;
    private final Class<?> fieldClass;
    /**
     * Compiled on first use and reused; guarded by the synchronized compile.
     */
    private Class<? extends Script> scriptClass;

    /**
     * @param entity the entity of the calculated field (the field details find their fields)
     * @param fieldsMapping the variables of the script and the fields they read, in their order
     * @param fieldClass the class of the values of the calculated field
     */
    public CalculableGroovyTemplate(DFEntity entity, FieldInfo.Script script, Map<String, FieldDetails> fieldsMapping,
            Class fieldClass) {
        this.script = script;
        // Copied so later changes to the caller's map do not alter the variables; the
        // LinkedHashMap keeps their order.
        this.fieldsMapping = new LinkedHashMap<String, FieldDetails>(fieldsMapping);
        this.fieldClass = fieldClass;
    }

    public FieldInfo.Script getScript() {
        return script;
    }

    public Map<String, FieldDetails> getFieldsMapping() {
        return fieldsMapping;
    }

    @Override
    public DFField[] getParams() {
        // Variables whose field cannot be found are left out, so the array may be shorter than the
        // mapping.
        List<DFField> fields = new ArrayList<DFField>();
        for (FieldDetails fd : fieldsMapping.values()) {
            DFField f = fd.getField();
            if (f != null) {
                fields.add(f);
            }
        }
        return fields.toArray(new DFField[fields.size()]);
    }

    /**
     * @param row the values of the row by field id; values of other calculated fields may still be
     * wrapped
     * @return a value that runs the script when it is unwrapped
     */
    @Override
    public Object getValue(Map<String, Object> row) {
        // Values are taken from the row now, but the script runs only when the result is
        // unwrapped, and again on every unwrap.
        final Map<String, Object> values = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, FieldDetails> e : fieldsMapping.entrySet()) {
            values.put(e.getKey(), row.get(e.getValue().getFieldId()));
        }
        return new DFWrappedValue() {
            @Override
            public Object getUnwrappedValue() throws ScriptException {
                Map<String, Object> vars = new LinkedHashMap<String, Object>();
                for (Map.Entry<String, Object> e : values.entrySet()) {
                    Object v = e.getValue();
                    // Inputs from other calculated fields are unwrapped first, which runs their
                    // scripts; their ScriptExceptions propagate.
                    vars.put(e.getKey(), v instanceof DFWrappedValue ? ((DFWrappedValue) v).getUnwrappedValue() : v);
                }
                return convert(evaluate(vars));
            }
        };
    }

    /**
     * Runs the script on test values, without converting the result.
     *
     * @param testValues values by variable name; a variable that is missing gets the test value
     * of its field details
     * @throws ScriptException when the script does not compile or fails
     */
    public Object getTestValue(Map<String, Object> testValues) throws ScriptException {
        Map<String, Object> vars = new LinkedHashMap<String, Object>();
        for (Map.Entry<String, FieldDetails> e : fieldsMapping.entrySet()) {
            String name = e.getKey();
            // containsKey lets an explicit null override the field's test value; a null map uses
            // all test values.
            vars.put(name, testValues != null && testValues.containsKey(name) ? testValues.get(name) : e.getValue().getTestValue());
        }
        return evaluate(vars);
    }

    private Object evaluate(Map<String, Object> vars) throws ScriptException {
        // Compile failures surface here as ScriptException, before any binding is built.
        Class<? extends Script> cls = compile();
        try {
            // A new script instance and a copied binding on each run, so variables a script
            // assigns reach neither vars nor other runs.
            return InvokerHelper.createScript(cls, new Binding(new LinkedHashMap<String, Object>(vars))).run();
        } catch (RuntimeException ex) {
            throw scriptException(ex);
        }
    }

    private synchronized Class<? extends Script> compile() throws ScriptException {
        // A failed parse leaves scriptClass null, so each later call parses and fails again.
        if (scriptClass == null) {
            if (script == null || script.getCode() == null) {
                throw new ScriptException("No script");
            }
            try {
                // The shell uses the class loader of this class, so scripts see the classes
                // visible to it.
                scriptClass = new GroovyShell(CalculableGroovyTemplate.class.getClassLoader())
                        .parse(script.getCode()).getClass();
            } catch (RuntimeException ex) {
                throw scriptException(ex);
            }
        }
        return scriptClass;
    }

    private static ScriptException scriptException(Exception ex) {
        ScriptException se = new ScriptException(ex.getMessage());
        se.initCause(ex);
        return se;
    }

    /**
     * @throws ScriptException when the result cannot be a value of the field class
     */
    private Object convert(Object value) throws ScriptException {
        // Null and values already of the field class pass unchanged; a null fieldClass turns
        // conversion off.
        if (value == null || fieldClass == null || fieldClass.isInstance(value)) {
            return value;
        }
        try {
            // Any value converts to String through toString.
            if (fieldClass == String.class) {
                return value.toString();
            } else if (fieldClass == Boolean.class && value instanceof String) {
                return Boolean.valueOf((String) value);
            } else if (fieldClass == Integer.class) {
                // Numbers are narrowed, dropping fractions and wrapping on overflow: 2.9 gives 2,
                // 3000000000L gives -1294967296. Text is trimmed, so " 42 " gives 42.
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            } else if (fieldClass == Long.class) {
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
            } else if (fieldClass == Double.class) {
                return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString().trim());
            } else if (fieldClass == Float.class) {
                return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(value.toString().trim());
            }
        } catch (NumberFormatException ex) {
            // Text that does not parse as the number type becomes a ScriptException.
            throw scriptException(ex);
        }
        // Reached for field classes with no rule above, such as Date, and for non-text values of a
        // Boolean field.
        throw new ScriptException("The script returned " + value.getClass().getName() + " instead of "
                + fieldClass.getName());
    }

    /**
     * How a variable takes the value of its field.
     */
    public enum CalcOperation {
        /** The value of the field in the row. */
        VALUE
    }

    /**
     * The field a variable reads: by id, in the entity or through a relationship.
     */
    public static final class FieldDetails {

        private final DFEntity entity;
        private final String fieldId;
        private final String relationshipId;
        private final CalcOperation calcOperation;
        private final String testValue;
        private final Map<String, String> params;
        /**
         * Set by the field constructor, the copy constructor or the first successful getField,
         * then kept.
         */
        private DFField field;

        public FieldDetails(DFEntity entity, String fieldId, String relationshipId, CalcOperation calcOperation,
                String testValue, Map<String, String> params) {
            this.entity = entity;
            this.fieldId = fieldId;
            this.relationshipId = relationshipId;
            this.calcOperation = calcOperation;
            this.testValue = testValue;
            this.params = params;
        }

        public FieldDetails(DFEntity entity, DFField field, String relationshipId, CalcOperation calcOperation,
                String testValue, Map<String, String> params) {
            // field must not be null, since its id is read first.
            this(entity, field.getId(), relationshipId, calcOperation, testValue, params);
            this.field = field;
        }

        public FieldDetails(FieldDetails o) {
            // The copy shares the params map and the field already found.
            this(o.entity, o.fieldId, o.relationshipId, o.calcOperation, o.testValue, o.params);
            this.field = o.field;
        }

        public String getFieldId() {
            return fieldId;
        }

        public String getRelationshipId() {
            return relationshipId;
        }

        public CalcOperation getCalcOperation() {
            return calcOperation;
        }

        public String getTestValue() {
            return testValue;
        }

        public Map<String, String> getParams() {
            return params;
        }

        /**
         * @return the field: in the entity, else in the source or destination entity of the
         * relationship; null when it is not found
         */
        DFField getField() {
            // Without an entity only a field given to a constructor can be returned; a failed
            // lookup is tried again on each call.
            if (field == null && entity != null) {
                field = entity.getFields().findItemById(fieldId);
                if (field == null && relationshipId != null) {
                    DFRelationship rel = entity.getSchema().getRelationships().findItemById(relationshipId);
                    if (rel != null) {
                        // Only the forward direction is used, and its source entity is searched
                        // before its destination entity.
                        DFRelationship.Direction fw = rel.getForward();
                        field = fw.getSrcField().getEntity().getFields().findItemById(fieldId);
                        if (field == null) {
                            field = fw.getDestField().getEntity().getFields().findItemById(fieldId);
                        }
                    }
                }
            }
            return field;
        }
    }
}
