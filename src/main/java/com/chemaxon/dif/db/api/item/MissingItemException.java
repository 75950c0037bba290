package com.chemaxon.dif.db.api.item;

/**
 * Thrown when a stored definition refers to an item (an entity, a field, a relationship...) that
 * the schema does not have.
 */
public class MissingItemException extends RuntimeException {

    /**
     * Unchecked, so callers that resolve stored references need not declare it.
     */
    public MissingItemException(String message) {
        super(message);
    }
}
