package com.im.commons.progress;

import java.beans.PropertyChangeListener;

/**
 * An object that can be locked by one holder at a time. Fires the property "locked" when its lock
 * is obtained or released.
 */
public interface DFLockable {

    /**
     * Listeners receive this name in the event; compare against the constant.
     */
    String PROP_LOCKED = "locked";

    /**
     * Obtains the lock.
     *
     * @throws IllegalStateException when the lock is held already
     */
    DFLock obtainLock(String reason);

    /**
     * @throws IllegalStateException unless the lock is a valid lock of this lockable
     */
    void checkLock(DFLock lock);

    /**
     * The answer can be stale at once, so callers of obtainLock still have to handle its
     * IllegalStateException.
     */
    boolean isLocked();

    /**
     * @return true when the lockable can never be locked, e.g. because it is read-only
     */
    boolean isLockedForever();

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);
}
