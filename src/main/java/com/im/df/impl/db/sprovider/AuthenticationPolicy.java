package com.im.df.impl.db.sprovider;

/**
 * Supported ways of authenticating when connecting to a schema.
 */
public enum AuthenticationPolicy {

    /**
     * Anonymous authentication to IJC
     */
    ANONYMOUS,
    /**
     * IJC username and password authentication
     */
    IJC_USERNAME_PASSWORD, 
    /**
     * plain DB username and password authentication
     */
    DB_USERNAME_PASSWORD,
    /**
     * IJC authentication using IAM database
     */
    IJC_IAM_DB,
    /**
     * OID authentication
     */
    OID_AUTH,

}
