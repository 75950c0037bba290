package com.im.commons.db;

/**
 * Thrown when the metadata store holds no schema of the asked id.
 */
public class SchemaDoesNotExistException extends Exception {

    /**
     * Checked, so every caller that looks up a schema by id must handle a missing one.
     */
    public SchemaDoesNotExistException(String message) {
        super(message);
    }
}
