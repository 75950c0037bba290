package com.im.commons.progress;

/**
 * The environment of a task that writes: besides the feedback it carries the lock it holds.
 */
public interface DFEnvironmentRW extends DFEnvironmentRO {

    /**
     * The lock the task holds, as checked with DFLockable.checkLock.
     */
    DFLock getLock();
}
