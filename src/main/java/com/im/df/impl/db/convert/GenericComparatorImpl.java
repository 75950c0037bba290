/*
 * Orders raw values by running each through the given convertor with no options and comparing the
 * converted results.
 */
package com.im.df.impl.db.convert;

import com.im.df.api.support.DFDataConvertor;

import java.util.Comparator;

class GenericComparatorImpl implements Comparator {

    private DFDataConvertor convertor;

    public GenericComparatorImpl(final DFDataConvertor convertor) {
        this.convertor = convertor;
    }

    @Override
    public int compare(final Object o1, final Object o2) {
        Object conv1 = convertor.convert(o1, null);
        Object conv2 = convertor.convert(o2, null);

        // Null results sort before all others, and two nulls compare equal; for example, a value
        // converting to null against one converting to 5 gives -1.
        if (conv1 == null) {
            return conv2 == null ? 0 : -1;
        }
        if (conv2 == null) {
            return 1;
        }
        if ((conv1 instanceof Comparable) && (conv2 instanceof Comparable)) {
            return ((Comparable) conv1).compareTo(conv2);
        } else {
            // Converted values that are not both Comparable, such as byte arrays passed through
            // the binary convertor, raise IllegalArgumentException instead of being ordered.
            throw new IllegalArgumentException("Objects are not comparable:" + conv1 + " / " + conv2);
        }
    }

}
