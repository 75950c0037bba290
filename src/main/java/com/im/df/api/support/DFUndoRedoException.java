package com.im.df.api.support;

/**
 * An undo or a redo failed; unchecked, so the undo and redo bodies can pass it on freely.
 */
public class DFUndoRedoException extends RuntimeException {

    /**
     * Wraps the failure, which getCause returns.
     */
    public DFUndoRedoException(Exception cause) {
        super(cause);
    }
}
