/*
 * Turns a String into referenced content, using the string as the reference, when the options are
 * a ReferencedContentProvider. Any other value, including null, is returned unchanged, so every
 * value is accepted.
 */
package com.im.df.impl.db.convert;

import com.im.df.api.util.ReferencedContentProvider;

import java.util.List;

class BinaryConvertor extends AbstractConvertor {

    @Override
    public Object convert(Object value, Object options, List s) {
        if (value instanceof String && options instanceof ReferencedContentProvider) {
            ReferencedContentProvider contentProvider = (ReferencedContentProvider) options;
            return contentProvider.getReferencedContent((String) value);
        }
        return value;
    }

    @Override
    public boolean checkDataAcceptance(Object value, Object options) {
        return true;
    }

}
