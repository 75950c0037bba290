package com.im.df.api;

/**
 * Where the database of a schema runs.
 */
public enum SchemaType {
    /** An embedded database on this computer. */
    LOCAL,
    /** A database server. */
    REMOTE
}
