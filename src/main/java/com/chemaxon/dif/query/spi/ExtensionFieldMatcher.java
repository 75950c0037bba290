package com.chemaxon.dif.query.spi;

/**
 * Tells whether the value of an extension field in a row meets a condition. A run calls start,
 * then match for each row, then end.
 */
public interface ExtensionFieldMatcher {

    /**
     * Called once per run, before the first match.
     */
    void start();

    boolean match(Comparable<?> id, Object value);

    void end();
}
