package com.im.df.api.dml;

import com.im.df.api.ddl.DFField;

/**
 * A change of data that breaks a relationship (for example a changed key field that joins rows).
 */
public class DFRelationDataException extends RuntimeException {

    /**
     * Transient, so a serialized and restored exception returns null from getField.
     */
    private final transient DFField field;

    public DFRelationDataException(String message, DFField field) {
        super(message);
        this.field = field;
    }

    /**
     * @return the field whose change failed
     */
    public DFField getField() {
        return field;
    }
}
