/*
 * Converts values to longs through DataConvertorUtils and shares IntegerConvertorOptionsImpl with
 * the integer convertor as its options type. Only Long values skip the trial conversion, so an
 * Integer is still accepted only if converting it raises no RuntimeException.
 */
package com.im.df.impl.db.convert;

import com.chemaxon.ijc.data.convertors.DataConvertorOptions;
import com.chemaxon.ijc.data.convertors.DataConvertorUtils;

import java.util.List;

public final class LongConvertor extends AbstractConvertor {

    @Override
    public Object createOptions() {
        return new IntegerConvertorOptionsImpl();
    }

    @Override
    public Object convert(final Object o, final Object options, List<String> messages) {
        DataConvertorOptions.Int intOptions = null;
        // Any options object of another type is passed on as null.
        if ((options != null) && (options instanceof DataConvertorOptions.Int)) {
            intOptions = (DataConvertorOptions.Int) options;
        }
        return DataConvertorUtils.convertLong(o, intOptions);
    }

    @Override
    public boolean checkDataAcceptance(final Object value, final Object options) {
        if (value instanceof Long) {
            return true;
        }
        return super.checkDataAcceptance(value, options);
    }

}
