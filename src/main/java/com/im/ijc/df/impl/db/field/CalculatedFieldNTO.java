/*
 * Holds the options for creating a calculated field: the script expression, the mapping from
 * script variable names to field details, and a flag that says whether the current expression and
 * mapping passed a test run. setExpression clears that flag, and setFieldsMapping clears it when
 * keys, field ids or operations change. The options therefore become valid again only after
 * validateScript evaluates the script and the result passes the return-type check. updateStatus
 * turns the expression and the flag into the valid state and error message. Instances come from
 * create, which runs init after construction.
 */
package com.im.ijc.df.impl.db.field;

import com.chemaxon.dif.db.api.field.DBFieldsContainer;
import com.chemaxon.dif.db.api.field.newtype.DBNewFieldNTO;
import com.im.df.api.support.CalculableGroovyTemplate;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.CalculatedReturnType;
import com.im.df.impl.db.field.CalculatedField;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.script.ScriptException;

import org.openide.util.NbBundle;

/**
 * Calculated Field Options
 */
public final class CalculatedFieldNTO extends DBNewFieldNTO implements DFNewTypeWellKnownOptions.NewCalulatedField {

    private static final Logger LOG = Logger.getLogger(CalculatedFieldNTO.class.getName());
    private FieldInfo.Script expression;
    private Map<String, CalculableGroovyTemplate.FieldDetails> fieldsMapping = new HashMap<String, CalculableGroovyTemplate.FieldDetails>();
    /**
     * True only after validateScript has succeeded for the current expression and mapping;
     * setExpression and mapping changes set it back to false.
     */
    private boolean validExpression;
    public static final String PROP_EXPRESSION = "prop_expression";
    public static final String PROP_FIELDS_MAPPING = "prop_fields_mapping";

    @SuppressWarnings("LeakingThisInConstructor")
    private CalculatedFieldNTO(DBFieldsContainer fieldsContainer, String defaultName, String type) {
        super(fieldsContainer, defaultName, type);
        // Expression is still null here, so if the inherited state is valid it becomes invalid
        // with the empty-expression message.
        updateStatus();
    }

    static CalculatedFieldNTO create(DBFieldsContainer fieldsContainer, String defaultName, String type) {
        CalculatedFieldNTO options = new CalculatedFieldNTO(fieldsContainer, defaultName, type);
        // init is called only once the object is fully constructed.
        options.init();
        return options;
    }

    @Override
    protected void updateStatus() {
        // This method only acts while the options are valid, so it can invalidate them or keep
        // them valid but never make invalid options valid again; validateScript does that.
        if (!isValid()) {
            return;
        }
        // A blank or whitespace-only script counts as empty and is reported ahead of the test-run
        // flag.
        if (expression == null || expression.getCode().trim().equals("")) {
            setValid(false);
            setErrorMessage(NbBundle.getMessage(CalculatedFieldNTO.class, "CalculatedFieldNTO.msg.emptyExpression"));
        } else {
            if (!validExpression) {
                setValid(false);
                setErrorMessage(NbBundle.getMessage(CalculatedFieldNTO.class, "CalculatedFieldNTO.msg.notValidExpression"));
            } else {
                setValid(true);
                setErrorMessage("");
            }
        }
    }

    /**
     * Test-runs the script with testValues and writes the result into retValue[0], so retValue
     * needs length at least one. Returns null on success, the return-type message when the value
     * does not fit, or the script error text; the valid state and error message are set to match
     * in each case.
     */
    public String validateScript(Map<String, Object> testValues, Object[] retValue) {
        if (expression == null) {
            String msg = NbBundle.getMessage(CalculatedFieldNTO.class, "CalculatedFieldNTO.msg.emptyExpression");
            setErrorMessage(msg);
            setValid(false);
            return msg;
        } else {
            try {
                // The template uses the current expression and mapping, plus the return type
                // derived from the options' type.
                CalculableGroovyTemplate template = new CalculableGroovyTemplate(entity, expression, fieldsMapping, getCalculatedReturnType().getFieldClass());
                retValue[0] = template.getTestValue(testValues);
                String validReturn = CalculatedField.checkReturnValue(getCalculatedReturnType(), retValue[0]);
                if (validReturn == null) {
                    // Only this success branch sets the flag, so later updateStatus calls keep the
                    // options valid until the expression or mapping changes.
                    validExpression = true;
                    setErrorMessage("");
                    setValid(true);
                } else {
                    setErrorMessage(validReturn);
                    setValid(false);
                }
                return validReturn;
            } catch (ScriptException se) {
                LOG.log(Level.INFO, null, se);
                setErrorMessage(NbBundle.getMessage(CalculatedFieldNTO.class, "CalculatedFieldNTO.msg.validationFailed"));
                setValid(false);
                return se.getMessage();
            }
        }
    }

    public void setFieldsMapping(Map<String, CalculableGroovyTemplate.FieldDetails> fieldsMapping) {
        // Keys are compared as sets, so order does not matter. Example: old keys {a, b} and new
        // keys {b, a} with the same field id and operation for each key keep the flag, while
        // changing a's field id or adding a key c clears it.
        Set<String> keysOld = new HashSet<String>(this.fieldsMapping.keySet());
        Set<String> keysNew = new HashSet<String>(fieldsMapping.keySet());
        if (keysOld.equals(keysNew)) {
            Iterator<String> iterator = keysNew.iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                CalculableGroovyTemplate.FieldDetails fieldOld = this.fieldsMapping.get(key);
                CalculableGroovyTemplate.FieldDetails fieldNew = fieldsMapping.get(key);
                if (!fieldNew.getFieldId().equals(fieldOld.getFieldId())) {
                    validExpression = false;
                    break;
                } else if (fieldOld.getCalcOperation() != fieldNew.getCalcOperation()) {
                    validExpression = false;
                    break;
                }
            }

        } else {
            //fields reference changed!
            validExpression = false;
        }
        // Each value is rebuilt with the FieldDetails constructor, and the existing map is cleared
        // and refilled rather than replaced, so a map returned earlier by getFieldsMapping sees
        // the new entries.
        Map<String, CalculableGroovyTemplate.FieldDetails> copied = new HashMap<String, CalculableGroovyTemplate.FieldDetails>();
        for (Map.Entry<String, CalculableGroovyTemplate.FieldDetails> entry : fieldsMapping.entrySet()) {
            copied.put(entry.getKey(), new CalculableGroovyTemplate.FieldDetails(entry.getValue()));
        }
        this.fieldsMapping.clear();
        this.fieldsMapping.putAll(copied);
        updateStatus();
    }

    public Map<String, CalculableGroovyTemplate.FieldDetails> getFieldsMapping() {
        return fieldsMapping == null ? Collections.<String, CalculableGroovyTemplate.FieldDetails>emptyMap() : fieldsMapping;
    }

    /**
     * Any new expression, even an identical one, clears the flag, so validateScript must run again
     * before the options can be valid.
     */
    public void setExpression(FieldInfo.Script expression) {
        this.validExpression = false;
        this.expression = expression;
        updateStatus();
    }

    public FieldInfo.Script getExpression() {
        return expression;
    }

    /**
     * Derived from the type on each call, not stored.
     */
    public CalculatedReturnType getCalculatedReturnType() {
        return CalculatedField.getReturnTypeFromType(getNTType());
    }
}
