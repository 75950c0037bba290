package com.chemaxon.dif.db.api.locking;

import com.chemaxon.dif.db.api.item.DBItemAbstractImpl;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchemas;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Lockables of the schema items and the checks of their locks.
 */
public final class DBLockingUtilities {

    private DBLockingUtilities() {
    }

    /**
     * A task run while a lock is held.
     */
    public interface LockedRunnable {

        void run(DFLock lock);
    }

    /**
     * A lockable that can also run a task under its lock.
     */
    public interface LockableEx extends DFLockable {

        /**
         * Obtains the lock, runs the task with it and releases it.
         */
        void runLocked(LockedRunnable runnable, String reason);
    }

    /**
     * @param name the name of the lockable, shown in the messages of refused locks
     */
    public static LockableEx createLockableSupport(String name) {
        return new LockableSupport(name);
    }

    /**
     * Checks that the environment holds the DDL lock of the schema of the item. A schema without the
     * DDL role has a lockable that is locked forever, so every check fails.
     *
     * @param item the schema, or an item of it (an entity, a field, a script parent...)
     * @throws IllegalStateException when the lock is missing or not the schema's DDL lock
     */
    public static void testDDLLock(Object item, DFEnvironmentRW env) {
        // A null environment is checked as a null lock, and checkLock refuses a null lock.
        DFLock lock = env == null ? null : env.getLock();
        findSchema(item).getLockable().checkLock(lock);
    }

    /**
     * Checks that the environment holds a valid lock for adding a user item (a view, a query, a
     * list, a script) under the item; no DDL role is needed for that.
     *
     * @throws IllegalStateException when the environment holds no valid lock
     */
    public static void testUserLockForAddingNew(Object item, DFEnvironmentRW env) {
        DFLock lock = env == null ? null : env.getLock();
        // Any valid lock passes; it is not compared with the item or its schema.
        if (lock == null || !lock.isValid()) {
            throw new IllegalStateException("No valid lock for adding a new item to " + item);
        }
    }

    private static DBSchemaImpl findSchema(Object item) {
        if (item instanceof DBItemAbstractImpl) {
            return ((DBItemAbstractImpl) item).getSchemaImpl();
        }
        if (item instanceof DFItem) {
            // Items of other implementations are mapped to their schema through DFSchemas.
            return (DBSchemaImpl) DFSchemas.find((DFItem) item);
        }
        throw new IllegalArgumentException("Not a schema item: " + item);
    }

    private static final class LockableSupport implements LockableEx {

        private final String name;
        private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
        /**
         * The one lock held, or null; there is at most one at a time.
         */
        private Lock current;

        private LockableSupport(String name) {
            this.name = name;
        }

        @Override
        public DFLock obtainLock(String reason) {
            // The check and the set share the monitor, so two callers cannot both get the lock.
            // The event fires after the monitor is left, so listeners do not run while holding it.
            synchronized (this) {
                if (current != null) {
                    throw new IllegalStateException(name + " is locked: " + current.reason);
                }
                current = new Lock(reason);
            }
            pcs.firePropertyChange(PROP_LOCKED, false, true);
            // The returned lock may already have been released by another thread that received the
            // same object.
            return current;
        }

        private void release(Lock lock) {
            synchronized (this) {
                // A lock that is no longer current is ignored. Releasing twice therefore fires one
                // event and cannot clear a later lock.
                if (current != lock) {
                    return;
                }
                current = null;
            }
            pcs.firePropertyChange(PROP_LOCKED, true, false);
        }

        @Override
        public synchronized void checkLock(DFLock lock) {
            // Only the exact object handed out by obtainLock passes. After its release, it fails
            // too.
            if (lock == null || lock != current) {
                throw new IllegalStateException(name + " is not locked by " + lock);
            }
        }

        @Override
        public synchronized boolean isLocked() {
            return current != null;
        }

        @Override
        public boolean isLockedForever() {
            // This lockable can always be locked again once it is released.
            return false;
        }

        @Override
        public void runLocked(LockedRunnable runnable, String reason) {
            DFLock lock = obtainLock(reason);
            // The finally block releases the lock even when the task throws.
            try {
                runnable.run(lock);
            } finally {
                lock.release();
            }
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener) {
            pcs.addPropertyChangeListener(listener);
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener listener) {
            pcs.removePropertyChangeListener(listener);
        }

        @Override
        public String toString() {
            return name;
        }

        private final class Lock implements DFLock {

            private final String reason;

            private Lock(String reason) {
                this.reason = reason;
            }

            @Override
            public String getReason() {
                return reason;
            }

            @Override
            public boolean isValid() {
                synchronized (LockableSupport.this) {
                    // Valid only while it is the current lock, so it becomes invalid once
                    // released.
                    return current == this;
                }
            }

            @Override
            public void release() {
                LockableSupport.this.release(this);
            }

            @Override
            public String toString() {
                return name + " lock: " + reason;
            }
        }
    }
}
