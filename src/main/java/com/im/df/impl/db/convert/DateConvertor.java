/*
 * Converts values to dates through DataConvertorUtils and uses a DateOptions object, such as one
 * from createOptions, when given; other options count as none. An absent result becomes null
 * through orNull, so the inherited acceptance check rejects only inputs for which convertDate
 * throws.
 */
package com.im.df.impl.db.convert;

import com.chemaxon.ijc.data.convertors.DataConvertorUtils;

import java.util.List;

class DateConvertor extends AbstractConvertor {

    @Override
    public Object createOptions() {
        return new DataConvertorUtils.DateOptions();
    }

    @Override
    public Object convert(final Object o, final Object options, List<String> messages) {
        DataConvertorUtils.DateOptions opts = null;
        if (options instanceof DataConvertorUtils.DateOptions) {
            opts = (DataConvertorUtils.DateOptions) options;
        }
        return DataConvertorUtils.convertDate(o, opts).orNull();
    }

}
