/*
 * Waits for a lock by retrying under a private monitor. A property change on the lockable wakes
 * the waiter early, and a timed wait makes it try again anyway.
 */
package com.im.df.api.friend.locks;

import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import java.beans.PropertyChangeListener;

/**
 * Helpers on lockables.
 */
public final class DFLockables {

    private DFLockables() {
    }

    /**
     * Obtains the lock, waiting while another holder has it.
     */
    public static DFLock obtainLockBlocking(DFLockable lockable, String reason) throws InterruptedException {
        Object monitor = new Object();
        // Any property change, such as a release, wakes the waiting thread before its timeout runs
        // out.
        PropertyChangeListener l = evt -> {
            synchronized (monitor) {
                monitor.notifyAll();
            }
        };
        lockable.addPropertyChangeListener(l);
        try {
            while (true) {
                synchronized (monitor) {
                    if (!lockable.isLocked()) {
                        try {
                            return lockable.obtainLock(reason);
                        } catch (IllegalStateException taken) {
                            // another thread was quicker; wait for its release
                        }
                    }
                    // The 100 ms timeout makes the loop check again even when no event arrives; an
                    // interrupt ends the wait with InterruptedException.
                    monitor.wait(100);
                }
            }
        } finally {
            // The listener is removed on every exit, whether the lock was obtained or the wait was
            // interrupted.
            lockable.removePropertyChangeListener(l);
        }
    }
}
