package com.im.commons.progress;

import java.util.logging.Level;
import java.util.logging.Logger;
import org.openide.util.RequestProcessor;

/**
 * Runs {@link #phase1InRequestProcessor()} in the background while holding a lock of the
 * lockable; the lock is released when the phase ends. There is no UI here: the messages of the
 * task go to the log. When the lockable is locked already, the phase does not run and the refusal
 * is logged.
 */
public abstract class UIBackgroundRunnerRW {

    private static final Logger LOG = Logger.getLogger(UIBackgroundRunnerRW.class.getName());
    /**
     * All such runners share one thread, so their phases run one at a time.
     */
    private static final RequestProcessor RP = new RequestProcessor(UIBackgroundRunnerRW.class.getName(), 1);

    private final DFLockable lockable;
    private final String taskName;
    /**
     * volatile, so other threads see the environment that the background thread sets and clears.
     */
    private volatile DFEnvironmentRW environment;

    /**
     * @param taskName the name of the task, also the reason of its lock
     * @param cancellable whether the user may cancel the task; without a UI nobody can, so it
     *        has no effect
     */
    protected UIBackgroundRunnerRW(DFLockable lockable, String taskName, boolean cancellable) {
        this.lockable = lockable;
        this.taskName = taskName;
    }

    /**
     * The work of the task, run in the background with {@link #getEnvironment()} set.
     */
    public abstract void phase1InRequestProcessor();

    /**
     * @return the environment of the running phase, holding the lock; null when no phase runs
     */
    public DFEnvironmentRW getEnvironment() {
        return environment;
    }

    /**
     * Starts the task in the background.
     */
    public void start() {
        RP.post(this::run);
    }

    private void run() {
        DFLock lock;
        try {
            // The lock is obtained in the background run, not in start(), so a busy lockable is
            // found only when the phase is due.
            lock = lockable.obtainLock(taskName);
        } catch (IllegalStateException ex) {
            LOG.log(Level.WARNING, taskName + " did not run", ex);
            return;
        }
        try {
            // The environment is set before the phase and cleared before the lock is released, so
            // no one gets an environment whose lock is gone.
            environment = EnvUtils.createRWFromRO(DFEnvironmentRO.DEV_NULL, lock);
            phase1InRequestProcessor();
        } finally {
            environment = null;
            lock.release();
        }
    }
}
