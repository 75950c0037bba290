package com.im.df.api.support;

/**
 * A configuration of a service (for example of the security), kept as text.
 */
public final class DFServiceConfiguration {

    private final String description;
    private final String text;
    private final String contentType;

    /**
     * @param contentType the mime type of the text, for example "text/xml"
     */
    public DFServiceConfiguration(String description, String text, String contentType) {
        // Nothing is checked, so any of the three values may be null.
        this.description = description;
        this.text = text;
        this.contentType = contentType;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The configuration as text, to be read according to getContentType.
     */
    public String getAsText() {
        return text;
    }

    public String getContentType() {
        return contentType;
    }
}
