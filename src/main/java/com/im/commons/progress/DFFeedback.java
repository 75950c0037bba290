package com.im.commons.progress;

/**
 * Receives the messages and the progress of a running task.
 */
public interface DFFeedback {

    enum Type {
        ERROR, WARNING, INFO, PROGRESS_MESSAGE, STATUS_BAR_MESSAGE
    }

    boolean isCancelled();

    /**
     * t may be null when there is no exception to report.
     */
    void addMessage(Type type, Object message, Throwable t);

    void switchToIndeterminate();

    void switchToDeterminate(int workunits);

    void progress(int workunit);

    /**
     * Ends the progress reporting of the task.
     */
    void finish();
}
