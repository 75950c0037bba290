package com.im.df.api.util;

import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.support.DFDataConvertor;

/**
 * Finds the convertor of a data type.
 */
public interface DFDataConvertorProvider {

    /**
     * Returns null for types this provider does not know, so the next provider in the lookup is
     * asked.
     */
    DFDataConvertor findConvertorFor(Class<? extends DFFieldDataTypeCapability> type);
}
