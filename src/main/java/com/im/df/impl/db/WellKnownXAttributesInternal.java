/*
 * Gives each internal extended-attribute constant the string key returned by getKey.
 */
package com.im.df.impl.db;

public enum WellKnownXAttributesInternal {

    MIME_TYPE("MimeType"),
    URL_LINK("URLLink");
    private String key;

    private WellKnownXAttributesInternal(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
