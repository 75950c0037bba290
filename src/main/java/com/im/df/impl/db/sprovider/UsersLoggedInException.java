/*
 * Subtype of UpgradeIJCSchemaException carrying only a message, so callers can catch it
 * separately.
 */
package com.im.df.impl.db.sprovider;

public class UsersLoggedInException extends UpgradeIJCSchemaException {

    public UsersLoggedInException(String msg) {
        super(msg);
    }

}
