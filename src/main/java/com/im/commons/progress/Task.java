package com.im.commons.progress;

/**
 * A task run in the background, which others can wait for.
 */
public class Task extends org.openide.util.Task {

    /**
     * @param run what the task runs; with null the task is finished from the start
     */
    public Task(Runnable run) {
        // A null run gives a task that is finished at once, so waiting on it returns immediately.
        super(run);
    }
}
