/*
 * Holds the message text that GenericMessageState exposes as its options.
 */
package com.im.df.impl.db.sprovider;

public class GenericMessageStateOpts {
    private String msg;

    public GenericMessageStateOpts(String msg) {
        this.msg = msg;
    }

    public String getMessage() {
        return msg;
    }
}
