package com.im.df.api.support;

import java.util.Comparator;

/**
 * A convertor that can also compare the values it converts.
 */
public interface DFDataComparator extends DFDataConvertor {

    /**
     * A raw Comparator over the values this convertor produces.
     */
    Comparator getComparator();
}
