/*
 * Converts any non-null value to text, decoding byte arrays and using toString for everything
 * else, then applies string options if given. Null stays null. Every value is accepted, since
 * conversion never rejects input.
 */
package com.im.df.impl.db.convert;

import com.chemaxon.ijc.data.convertors.DataConvertorOptions;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

class ToStringConvertor extends AbstractConvertor {

    private static final Logger LOG = Logger.getLogger(ToStringConvertor.class.getName());

    @Override
    public Object createOptions() {
        return new StringConvertorOptionsImpl();
    }

    @Override
    public Object convert(final Object o, final Object options, List<String> messages) {
        if (o == null) {
            return null;
        }
        String s;
        if (o instanceof byte[]) {
            // Bytes are decoded with the platform default charset; the FINE log shows the array
            // reference beside the decoded text.
            s = new String((byte[]) o);
            LOG.log(Level.FINE, "Converting byte[] to String: {0} -> {1}", new Object[]{o, s});
        } else {
            s = o.toString();
        }
        DataConvertorOptions.Str strOptions = null;
        if ((options != null) && (options instanceof DataConvertorOptions.Str)) {
            strOptions = (DataConvertorOptions.Str) options;
            // String options, such as those from createOptions, pass the text through process,
            // which may truncate it and add a message.
            return strOptions.process(s, messages);
        } else {
            return s;
        }
    }

    @Override
    public boolean checkDataAcceptance(final Object value, final Object options) {
        // all sorts of data can be converted to a string
        return true;
    }

}
