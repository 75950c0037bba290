/*
 * Converts values to booleans through DataConvertorUtils and ignores the options and messages.
 * Boolean and Integer values are accepted without a trial conversion; any other value is accepted
 * only if converting it raises no RuntimeException.
 */
package com.im.df.impl.db.convert;

import com.chemaxon.ijc.data.convertors.DataConvertorUtils;

import java.util.List;

class BooleanConvertor extends AbstractConvertor {

    @Override
    public Object convert(final Object o, final Object options, List<String> messages) {
        return DataConvertorUtils.convertBoolean(o);
    }

    @Override
    public boolean checkDataAcceptance(final Object value, final Object options) {
        if (value instanceof Boolean || value instanceof Integer) {
            return true;
        }
        return super.checkDataAcceptance(value, options);
    }

}
