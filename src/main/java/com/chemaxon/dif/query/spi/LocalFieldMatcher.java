package com.chemaxon.dif.query.spi;

/**
 * Tells whether a value of a field meets a condition, in memory.
 */
public interface LocalFieldMatcher {

    /**
     * True when the value meets the condition; only the value is seen, not its row.
     */
    boolean match(Object value);
}
