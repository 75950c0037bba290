package com.im.df.api.dml.calculated;

import java.util.logging.Level;
import java.util.logging.Logger;
import javax.script.ScriptException;

/**
 * Helpers that unwrap values.
 */
public final class DFWrappedValues {

    private static final Logger LOG = Logger.getLogger(DFWrappedValues.class.getName());

    private DFWrappedValues() {
    }

    /**
     * @param unwrap whether wrapped values are unwrapped
     * @return the value, unwrapped when asked
     */
    public static Object getValue(boolean unwrap, Object value) {
        return unwrap ? getUnwrappedValue(value) : value;
    }

    /**
     * @return the computed value of a wrapped value, null when its script fails; other values as
     * they are
     */
    public static Object getUnwrappedValue(Object value) {
        // Values that are not wrapped, null included, pass through unchanged.
        if (value instanceof DFWrappedValue) {
            try {
                return ((DFWrappedValue) value).getUnwrappedValue();
            } catch (ScriptException ex) {
                // Only ScriptException is caught. It is logged at INFO and gives null, so a failed
                // script looks like a null result.
                LOG.log(Level.INFO, ex.getMessage(), ex);
                return null;
            }
        }
        return value;
    }
}
