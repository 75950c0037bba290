/*
 * Returns the hERG class as a String field by reading the "clazz" member of the hERG plugin's
 * nested result object, using the reflection helper of the activity field. Failures to find or
 * read the member are logged and give null.
 */
package com.im.df.impl.db.field.extension.use;

import com.im.df.api.ddl.DFField;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * hERG class ChemicalTerm plugin field.
 *
 */
public class ChemicalTermHergClassBeta extends ChemicalTermBase {

    private static final Logger LOG = Logger.getLogger(ChemicalTermHergClassBeta.class.getName());

    private Field clazzFld = null;

    public ChemicalTermHergClassBeta() {
        super();
    }

    @Override
    public void init(DFField field, Map<String, Object> config) {
        super.init(field, config);
        // Resolved once per init; when the member cannot be found, it stays null and every
        // processValue returns null.
        clazzFld = ChemicalTermHergBeta.getHergResultField("clazz");
    }

    @Override
    public Class<?> getFieldClass() {
        return String.class;
    }

    @Override
    protected Object processValue(Object value) {
        if (clazzFld == null) {
            return null;
        }
        Object val;
        try {
            // An expression result that is not an instance of the nested result class raises
            // IllegalArgumentException, which is logged and turned into null.
            val = clazzFld.get(value);
        } catch (IllegalAccessException | IllegalArgumentException ex) {
            LOG.log(Level.INFO, "Could not get a class value", ex);
            return null;
        }
        if (val instanceof Optional) {
            Optional<?> clazz = (Optional<?>) val;
            if (clazz.isPresent()) {
                return clazz.get();
            }
        }
        return null;
    }
}
