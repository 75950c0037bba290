package com.im.commons.progress;

/**
 * Thrown when a task stops because it was cancelled.
 */
public class CancelException extends RuntimeException {

    /**
     * Unchecked, so it passes through methods that do not declare it.
     */
    public CancelException(String message) {
        super(message);
    }
}
