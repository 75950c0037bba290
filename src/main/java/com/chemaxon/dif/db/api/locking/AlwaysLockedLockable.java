package com.chemaxon.dif.db.api.locking;

import com.im.commons.progress.DFLock;
import java.beans.PropertyChangeListener;

/**
 * A lockable that can never be locked: the objects it guards are read-only for the user.
 */
public final class AlwaysLockedLockable implements DBLockingUtilities.LockableEx {

    private final String name;
    private final String message;

    /**
     * @param message why the lock is refused; the message of the exceptions thrown
     */
    public AlwaysLockedLockable(String name, String message) {
        this.name = name;
        this.message = message;
    }

    @Override
    public DFLock obtainLock(String reason) {
        // Locking, checking and running all fail with the same message, so no lock on these
        // objects can ever be obtained or accepted.
        throw new IllegalStateException(message);
    }

    @Override
    public void checkLock(DFLock lock) {
        throw new IllegalStateException(message);
    }

    @Override
    public boolean isLocked() {
        return true;
    }

    @Override
    public boolean isLockedForever() {
        // Tells callers the refusal is permanent, unlike a lock that is only currently held.
        return true;
    }

    @Override
    public void runLocked(DBLockingUtilities.LockedRunnable runnable, String reason) {
        throw new IllegalStateException(message);
    }

    /**
     * Listeners are ignored because the locked state never changes.
     */
    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
    }

    @Override
    public String toString() {
        return name;
    }
}
