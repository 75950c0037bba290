package com.im.commons.progress;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.openide.util.RequestProcessor;

/**
 * Runs {@link #phase1InRequestProcessor()} in the background, a delay after each start; a restart
 * before the delay has passed replaces the pending run.
 */
public abstract class BackgroundRunner {

    /**
     * All runners share one thread, so runs of different runners never overlap.
     */
    private static final RequestProcessor RP = new RequestProcessor(BackgroundRunner.class.getName(), 1);

    private final int delay;
    /**
     * Starts as an already finished task, so getTask() can be waited on before the first start.
     */
    private Task task = new Task(null);
    private ScheduledFuture<?> future;

    protected BackgroundRunner(int delay) {
        this.delay = delay;
    }

    public abstract void phase1InRequestProcessor();

    protected ScheduledExecutorService getExecutorService() {
        return RP;
    }

    public synchronized void start() {
        // Each start makes a new task. Waiters on an earlier task are not moved to the new one.
        task = new Task(this::phase1InRequestProcessor);
        future = getExecutorService().schedule(task, delay, TimeUnit.MILLISECONDS);
    }

    public synchronized void restart() {
        if (future != null) {
            // With false, a run already under way finishes; only a run still waiting is dropped.
            future.cancel(false);
        }
        start();
    }

    /**
     * @return the task of the latest start
     */
    public synchronized Task getTask() {
        return task;
    }
}
