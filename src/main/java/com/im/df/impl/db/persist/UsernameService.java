package com.im.df.impl.db.persist;

/**
 * All usernames shall be preprocessed with this service, to make username
 * handling idempotent.
 */
public class UsernameService {

    /**
     * False by default, so names are returned unchanged until the flag is switched on.
     */
    boolean lowerCase = false;

    public boolean isLowerCase() {
        return lowerCase;
    }

    public void setLowerCase(boolean lowerCase) {
        this.lowerCase = lowerCase;
    }

    /**
     * Null is returned as null. Lowercasing uses the default locale.
     */
    public String convert(String username) {
        if (username != null && lowerCase) {
            return username.toLowerCase();
        }
        return username;
    }
}
