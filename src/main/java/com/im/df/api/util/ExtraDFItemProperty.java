package com.im.df.api.util;

/**
 * An extra property of a schema item, kept as a text extra attribute and read with
 * {@link ExtraDFItemProperties}. Subclasses need a public constructor without arguments.
 *
 * @param <T> the type of the value
 */
public abstract class ExtraDFItemProperty<T> {

    private final String key;

    protected ExtraDFItemProperty(String key) {
        // The key names the extra attribute the text is read from, and it is fixed for the
        // instance.
        this.key = key;
    }

    /**
     * @return the name of the extra attribute
     */
    public final String getKey() {
        return key;
    }

    /**
     * @return the value of the attribute text
     */
    public abstract T parse(String text);
}
