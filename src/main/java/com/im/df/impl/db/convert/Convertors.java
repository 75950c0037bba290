/*
 * Holds one shared convertor instance per data type and maps a field's data-type capability class
 * to the matching one. findConvertorFor tests the capability interfaces in a fixed order with
 * isAssignableFrom and returns the first match, so a class implementing several of them gets the
 * earliest listed. URL, LONG and NONE are never returned by this lookup.
 */
package com.im.df.impl.db.convert;

import com.chemaxon.dif.db.api.NoConvertor;
import com.im.df.api.capabilities.DFFieldBinaryCapability;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.DFFieldTextArrayCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.util.DFDataConvertorProvider;

public final class Convertors implements DFDataConvertorProvider {

    /**
     * These instances are shared by every caller of the lookup, so a convertor must keep no
     * per-call state in its fields.
     */
    public static final DFDataConvertor BOOLEAN = new BooleanConvertor();

    public static final DFDataConvertor DATE = new DateConvertor();

    public static final DFDataConvertor FLOAT = new FloatConvertor();

    public static final DFDataConvertor DOUBLE = new DoubleConvertor();

    public static final DFDataConvertor INTEGER = new IntegerConvertor();

    public static final DFDataConvertor LONG = new LongConvertor();

    public static final DFDataConvertor STRUCTURE = new MarvinStructConvertor();

    public static final DFDataConvertor TO_STRING = new ToStringConvertor();

    public static final DFDataConvertor TEXT_ARRAY = new StringArrayConvertor();

    public static final DFDataConvertor BINARY = new BinaryConvertor();

    public static final DFDataConvertor URL = new URLConvertor();

    public static final DFDataConvertor NONE = NoConvertor.getInstance();

    /**
     * Order matters: if a capability class implements both the text-array and the text interface,
     * it gets TEXT_ARRAY, because that check comes first.
     */
    public DFDataConvertor findConvertorFor(final Class<? extends DFFieldDataTypeCapability> type) {
        if (DFFieldBooleanCapability.class.isAssignableFrom(type)) {
            return BOOLEAN;
        }
        if (DFFieldDateCapability.class.isAssignableFrom(type)) {
            return DATE;
        }
        if (DFFieldFloatCapability.class.isAssignableFrom(type)) {
            // The float-or-double choice comes from the static SINGLE_PRECISION flag, not from the
            // passed class, so every float field gets the same convertor.
            return DFFieldFloatCapability.SINGLE_PRECISION ? FLOAT : DOUBLE;
        }
        if (DFFieldIntegerCapability.class.isAssignableFrom(type)) {
            return INTEGER;
        }
        if (DFFieldStructureCapability.class.isAssignableFrom(type)) {
            return STRUCTURE;
        }
        if (DFFieldTextArrayCapability.class.isAssignableFrom(type)) {
            return TEXT_ARRAY;
        }
        if (DFFieldTextCapability.class.isAssignableFrom(type)) {
            return TO_STRING;
        }
        if (DFFieldBinaryCapability.class.isAssignableFrom(type)) {
            return BINARY;
        }
        // Unknown capability types yield null, not NONE, so callers must check the result.
        return null;
    }

}
