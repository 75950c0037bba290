/*
 * Returns a numeric hERG activity from a Chemical Terms expression result. The value is read by
 * reflection from the "activity" member of a nested result class of HergPlugin. init runs the base
 * setup and then resolves that member once. processValue reads the member from each evaluation
 * result and unwraps it from an Optional. Any lookup or access failure is logged and gives null.
 */
package com.im.df.impl.db.field.extension.use;

import chemaxon.marvin.calculations.HergPlugin;

import com.im.df.api.ddl.DFField;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * hERG activity ChemicalTerm plugin field.
 *
 */
public class ChemicalTermHergBeta extends ChemicalTermBase {

    private static final Logger LOG = Logger.getLogger(ChemicalTermHergBeta.class.getName());

    /**
     * Reflected accessor resolved in init; null if the nested class or its member could not be
     * found.
     */
    private Field activityFld = null;

    public ChemicalTermHergBeta() {
        super();
    }

    @Override
    public void init(DFField field, Map<String, Object> config) {
        super.init(field, config);
        activityFld = getHergResultField("activity");
    }

    /**
     * Also used by the hERG class field; it returns an accessible Field for a member of the nested
     * result class, or null after logging when that member is absent.
     */
    public static Field getHergResultField(String name) {
        Class<?> resultCls = getHergResultClass();
        if (resultCls == null) {
            return null;
        }
        Field field;
        try {
            field = resultCls.getDeclaredField(name);
        } catch (NoSuchFieldException | SecurityException ex) {
            LOG.log(Level.INFO, "Could not get field " + name, ex);
            return null;
        }
        // Lets Field.get read the member even when it is not public; without this, each read could
        // throw IllegalAccessException.
        field.setAccessible(true);
        return field;
    }

    private static Class<?> getHergResultClass() {
        Class<?>[] declared = HergPlugin.class.getDeclaredClasses();
        for (Class<?> cls : declared) {
            // Matches by binary-name substring over HergPlugin's declared classes, so the nested
            // class is found without being referenced by type.
            if (cls.getName().contains("HergPlugin$HergResult")) {
                return cls;
            }
        }
        return null;
    }

    @Override
    public Class<?> getFieldClass() {
        return Double.class;
    }

    @Override
    protected Object processValue(Object value) {
        if (activityFld == null) {
            return null;
        }
        Object val;
        try {
            // Throws IllegalArgumentException when the result is not an instance of the nested
            // result class; that case is logged and returns null.
            val = activityFld.get(value);
        } catch (IllegalAccessException | IllegalArgumentException ex) {
            LOG.log(Level.INFO, "Could not get an activity value", ex);
            return null;
        }
        // Only a present Optional yields a value; an empty Optional or any other type gives null.
        if (val instanceof Optional) {
            Optional<?> activity = (Optional<?>) val;
            if (activity.isPresent()) {
                return activity.get();
            }
        }
        return null;
    }
}
