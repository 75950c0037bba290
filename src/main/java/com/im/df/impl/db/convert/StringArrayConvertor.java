/*
 * Turns a value into an array of strings and implements DFDataConvertor directly instead of
 * extending AbstractConvertor. Null, an empty collection and empty text all become one shared
 * empty array. Options are ignored.
 */
package com.im.df.impl.db.convert;

import com.im.df.api.support.DFDataConvertor;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

class StringArrayConvertor implements DFDataConvertor {

    /**
     * A zero-length array has no elements to change, so one instance can be shared across all
     * calls.
     */
    private static final String[] EMPTY_ARRAY = new String[0];

    @Override
    public Object convert(final Object value, final Object object, List<String> messages) {
        if (value == null) {
            return EMPTY_ARRAY;
        }
        if (value instanceof String[]) {
            // An existing String array is returned as is, not copied, so later changes to it show
            // in the result.
            return (String[]) value;
        }
        if (value instanceof Collection) {
            Collection c = (Collection) value;
            if (c.isEmpty()) {
                return EMPTY_ARRAY;
            }
            String[] values = new String[c.size()];
            Iterator it = c.iterator();
            int i = 0;
            while (it.hasNext()) {
                // String.valueOf turns a null element into the text "null".
                values[i] = String.valueOf(it.next());
                i++;
            }
            return values;
        }
        String s = value.toString();
        if (s.length() == 0) {
            return EMPTY_ARRAY;
        }
        // split drops trailing empty parts, so "a\nb\n" yields {"a", "b"}; a "\r" before the
        // newline stays on the preceding part.
        return s.split("\n"); //NOI18N
    }

    @Override
    public boolean checkDataAcceptance(final Object value, final Object options) {
        // just return true, because convert never throws an exception
        return true;
    }

    @Override
    public Object convert(Object ov, Object o) {
        return convert(ov, o, null);
    }

    @Override
    public Object createOptions() {
        return null;
    }


}
