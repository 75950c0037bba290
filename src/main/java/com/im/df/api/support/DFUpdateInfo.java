package com.im.df.api.support;

import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;

/**
 * The outcome of inserting one row: its id, whether an existing row was found instead, or the
 * failure.
 */
public final class DFUpdateInfo {

    private final DFItem.Handle<DFSchema> schemaHandle;
    private final Comparable<?> id;
    private final boolean duplicate;
    /**
     * Non-null only in a failed insert, where id is null and duplicate is false.
     */
    private final Throwable exception;

    private DFUpdateInfo(DFItem.Handle<DFSchema> schemaHandle, Comparable<?> id, boolean duplicate,
            Throwable exception) {
        this.schemaHandle = schemaHandle;
        this.id = id;
        this.duplicate = duplicate;
        this.exception = exception;
    }

    /**
     * @param duplicate true when an existing row was found instead of inserting one
     */
    public static DFUpdateInfo create(DFItem.Handle<DFSchema> schemaHandle, Comparable<?> id, boolean duplicate) {
        // A success: exception stays null, and the id is stored as given.
        return new DFUpdateInfo(schemaHandle, id, duplicate, null);
    }

    /**
     * @return the info of an insert that failed
     */
    public static DFUpdateInfo createFailed(DFItem.Handle<DFSchema> schemaHandle, Throwable exception) {
        // duplicate is false for a failure, so check getException before relying on isDuplicate.
        return new DFUpdateInfo(schemaHandle, null, false, exception);
    }

    public DFItem.Handle<DFSchema> getSchemaHandle() {
        return schemaHandle;
    }

    /**
     * @return the id of the row, null when the insert failed
     */
    public Comparable<?> getId() {
        return id;
    }

    /**
     * False for a failed insert as well as for a new row.
     */
    public boolean isDuplicate() {
        return duplicate;
    }

    /**
     * @return the failure, null on success
     */
    public Throwable getException() {
        return exception;
    }
}
