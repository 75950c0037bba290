/*
 * Checks that a value is a well-formed URL and returns it as text. A String is returned unchanged
 * once parsing succeeds, a URL becomes its string form, and null stays null. Any other type, or a
 * string that fails to parse, raises IllegalArgumentException, which the inherited acceptance
 * check treats as rejection.
 */
package com.im.df.impl.db.convert;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Comparator;
import java.util.List;

import org.openide.util.NbBundle;

class URLConvertor extends AbstractConvertor {

    @Override
    public Object convert(final Object o, final Object options, List<String> messages) {
        if (o == null) {
            return null;
        }
        if (o instanceof String) {
            try {
                String s = (String) o;
                // The URL object is built only to validate; the original string, not a normalized
                // form, is returned.
                new URL(s);
                return s;
            } catch (MalformedURLException mue) {
            }
        } else if (o instanceof URL) {
            return ((URL) o).toString();
        }
        // Reached by unparseable strings, whose MalformedURLException is dropped, and by every
        // type other than String and URL.
        throw new IllegalArgumentException(NbBundle.getMessage(URLConvertor.class, "MSG_InvalidURL", o));
    }

    @Override
    public boolean checkDataAcceptance(final Object value, final Object options) {
        if (value instanceof URL) {
            return true;
        }
        return super.checkDataAcceptance(value, options);
    }


    @Override
    public Comparator getComparator() {
        return new GenericComparatorImpl(this);
    }

}
