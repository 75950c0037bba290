/*
 * Converts values to integers through DataConvertorUtils and passes on an integer-options object
 * when one is given. createOptions supplies IntegerConvertorOptionsImpl, whose decimal flag starts
 * true. Integer values are accepted outright, and any other value only if conversion raises no
 * RuntimeException.
 */
package com.im.df.impl.db.convert;

import com.chemaxon.ijc.data.convertors.DataConvertorOptions;
import com.chemaxon.ijc.data.convertors.DataConvertorUtils;

import java.util.List;

class IntegerConvertor extends AbstractConvertor {

    @Override
    public Object createOptions() {
        return new IntegerConvertorOptionsImpl();
    }

    @Override
    public Object convert(final Object o, final Object options, List<String> messages) {
        DataConvertorOptions.Int intOptions = null;
        // Options of any other type, or null, are passed on as null.
        if (options instanceof DataConvertorOptions.Int) {
            intOptions = (DataConvertorOptions.Int) options;
        }
        return DataConvertorUtils.convertInteger(o, intOptions);
    }

    @Override
    public boolean checkDataAcceptance(final Object value, final Object options) {
        if (value instanceof Integer) {
            return true;
        }
        return super.checkDataAcceptance(value, options);
    }

}
