/*
 * Converts values to Double through DataConvertorUtils. Any Number is accepted without a trial
 * conversion. Other values are accepted only if conversion raises no RuntimeException.
 */
package com.im.df.impl.db.convert;

import com.chemaxon.ijc.data.convertors.DataConvertorUtils;

import java.util.List;

/**
 * Support floating point numbers.
 */
final class DoubleConvertor extends AbstractConvertor {

    @Override
    public Object convert(Object o, Object options, List<String> messages) {
        return DataConvertorUtils.convertDouble(o);
    }

    @Override
    public boolean checkDataAcceptance(Object o, Object options) {
        if (o instanceof Double) {
            return true;
        } else if (o instanceof Float) {
            return true;
        } else if (o instanceof Number) {
            return true;
        }
        return super.checkDataAcceptance(o, options);
    }

}
