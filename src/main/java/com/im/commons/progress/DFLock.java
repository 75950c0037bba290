package com.im.commons.progress;

/**
 * A lock obtained from a {@link DFLockable}; valid until released.
 */
public interface DFLock {

    /**
     * The reason given to DFLockable.obtainLock.
     */
    String getReason();

    boolean isValid();

    void release();
}
