/*
 * Unchecked exception that carries only a message text, with no cause.
 */
package com.im.df.impl.db.sprovider;

public class UpgradeIJCSchemaException extends RuntimeException {

    public UpgradeIJCSchemaException(final String message) {
        super(message);

    }

}
