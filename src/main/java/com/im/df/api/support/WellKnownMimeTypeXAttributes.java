package com.im.df.api.support;

/**
 * The mime types a binary field may be marked with, as extra attribute values.
 */
public enum WellKnownMimeTypeXAttributes {

    /** An image in any format. */
    IMAGE("image/*");

    /**
     * The mime type stored as the attribute value; the "*" subtype stands for every image format.
     */
    private final String key;

    WellKnownMimeTypeXAttributes(String key) {
        this.key = key;
    }

    /**
     * @return the mime type
     */
    public String getKey() {
        return key;
    }
}
