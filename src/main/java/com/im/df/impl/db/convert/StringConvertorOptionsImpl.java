/*
 * Options for the string convertor that cut text to a maximum length, can end the cut text with a
 * marker message, and report any change through the message list. Setters configure the instance
 * before process is called. While truncateTo is negative, its default, process returns the text
 * untouched.
 */
package com.im.df.impl.db.convert;

import com.chemaxon.ijc.data.convertors.DataConvertorOptions;

import java.util.List;

import org.openide.util.NbBundle;

class StringConvertorOptionsImpl implements DataConvertorOptions.Str {

    private int truncateTo = -1;

    private int doNotAppendIfLessThan = 0;

    private String msg;

    public void setTruncateTo(final int chars) {
        truncateTo = chars;
    }

    public int getTruncateTo() {
        return truncateTo;
    }

    public void setMessageToAppend(final String msg) {
        this.msg = msg;
    }

    public String getMessageToAppend() {
        return msg;
    }

    public void setDoNotAppendIfLessThan(final int chars) {
        this.doNotAppendIfLessThan = chars;
    }

    public int getDoNotAppendIfLessThan() {
        return doNotAppendIfLessThan;
    }

    /**
     * Process the input string according to the options.
     */
    @Override
    public String process(final String s, List<String> messages) {
        if (truncateTo < 0) {
            return s;
        }
        String orig = s;
        String v;
        if (msg == null) {
            v = s.length() > truncateTo ? s.substring(0, truncateTo) : s;
        } else {
            v = s;
            // The marker replaces the tail only if the limit is at least doNotAppendIfLessThan,
            // the text is longer than the limit, and the limit exceeds the marker length; for
            // example, limit 10, marker "..." and "abcdefghijklm" give "abcdefg...".
            if ((truncateTo >= doNotAppendIfLessThan)
                && (v.length() > truncateTo)
                && (truncateTo > msg.length())) {
                v = v.substring(0, truncateTo - msg.length()) + msg;
            }
            // A plain cut follows whenever the text is still too long, for example when the marker
            // was skipped. With a marker set, a limit of 0 leaves the text whole, while without a
            // marker the same limit yields an empty string.
            if ((truncateTo > 0) && (v.length() > truncateTo)) {
                v = v.substring(0, truncateTo);
            }
        }
        // Change is detected by comparing contents, so any shortening adds exactly one message.
        if (!orig.equals(v) && (messages != null)) {
            messages.add(NbBundle.getMessage(StringConvertorOptionsImpl.class, "MSG_ValueNeededToBeTruncated"));
        }
        return v;
    }

}
