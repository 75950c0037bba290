/*
 * Unchecked exception that carries only a message, with no cause.
 */
package com.im.df.impl.db.persist;

public class AlreadyLoggedException extends RuntimeException {

    public AlreadyLoggedException(String message) {
        super(message);
    }
}
