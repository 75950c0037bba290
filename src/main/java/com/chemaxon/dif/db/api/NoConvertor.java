/*
 * Provides one shared convertor that passes every value through unchanged and accepts any value.
 */
package com.chemaxon.dif.db.api;

import com.im.df.api.support.DFDataConvertor;
import java.util.List;

/**
 * The convertor of values that need no conversion: every value is accepted as it is.
 */
public final class NoConvertor implements DFDataConvertor {

    private static final NoConvertor INSTANCE = new NoConvertor();

    private NoConvertor() {
    }

    public static DFDataConvertor getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the value itself and adds nothing to messages.
     */
    @Override
    public Object convert(Object value, Object options, List<String> messages) {
        return value;
    }

    @Override
    public Object convert(Object value, Object options) {
        return value;
    }

    @Override
    public boolean checkDataAcceptance(Object value, Object options) {
        return true;
    }

    @Override
    public Object createOptions() {
        // No options are needed, so null is returned; both convert methods ignore their options.
        return null;
    }
}
