package com.im.df.api.support;

import java.util.List;
import java.util.Map;

/**
 * The outcome of one update description: the changed rows with their values before the change,
 * or the failure.
 */
public final class DFUpdateResult {

    private final List<? extends Comparable<?>> changedRowsIds;
    /**
     * The outer key is the row id.
     */
    private final Map<Object, Map<String, Object>> originalData;
    private final Exception exception;

    /**
     * A successful update.
     *
     * @param changedRowsIds the ids of the changed rows, null when all rows may have changed
     * @param originalData the values before the update by row id, or null when not read
     */
    public DFUpdateResult(List<? extends Comparable<?>> changedRowsIds, Map<Object, Map<String, Object>> originalData) {
        this.changedRowsIds = changedRowsIds;
        this.originalData = originalData;
        // A null exception marks success, so isSuccessful is true for this constructor.
        this.exception = null;
    }

    /**
     * A failed update.
     */
    public DFUpdateResult(Exception exception) {
        // Both are null on failure as well. A null id list means all rows may have changed only
        // when isSuccessful is true.
        this.changedRowsIds = null;
        this.originalData = null;
        // A null exception here makes the result count as successful.
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /**
     * @return the failure, null on success
     */
    public Exception getException() {
        return exception;
    }

    /**
     * @return the ids of the changed rows, null when all rows may have changed
     */
    public List<? extends Comparable<?>> getChangedRowsIds() {
        return changedRowsIds;
    }

    /**
     * @return the values before the update by row id, or null
     */
    public Map<Object, Map<String, Object>> getOriginalData() {
        return originalData;
    }
}
