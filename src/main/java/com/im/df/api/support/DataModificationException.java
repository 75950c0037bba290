package com.im.df.api.support;

/**
 * A change of data failed; the cause is the failure of the data store.
 */
public class DataModificationException extends RuntimeException {

    /**
     * Unchecked; the cause carries the failure of the data store.
     */
    public DataModificationException(String message, Throwable cause) {
        super(message, cause);
    }
}
