package com.im.commons.db;

/**
 * Thrown when a database connection or platform cannot be set up.
 */
public class InitializationException extends RuntimeException {

    /**
     * Unchecked, so setup failures pass through callers without a throws clause; the cause is kept
     * for the caller.
     */
    public InitializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
