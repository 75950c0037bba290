/*
 * Base for the data convertors, built on one rule: a value is accepted when converting it raises
 * no RuntimeException. The two-argument convert forwards to the three-argument one with no message
 * list. Comparison goes through GenericComparatorImpl, which converts both sides first.
 */
package com.im.df.impl.db.convert;

import com.im.df.api.support.DFDataComparator;

import java.util.Comparator;

public abstract class AbstractConvertor implements DFDataComparator {

    @Override
    public Object createOptions() {
        return null;
    }

    @Override
    public boolean checkDataAcceptance(Object value, Object options) {
        try {
            convert(value, options);
            return true;
        } catch (RuntimeException re) {
            // Only runtime failures count as rejection; the converted result is discarded.
            return false;
        }
    }

    @Override
    public Object convert(final Object value, final Object options) {
        return convert(value, options, null);
    }

    @Override
    public Comparator getComparator() {
        return new GenericComparatorImpl(this);
    }


}
