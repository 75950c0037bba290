package com.im.commons.progress;

/**
 * A feedback that prints the messages to {@link System#out}; it is never cancelled and ignores
 * the progress.
 */
public class ConsoleFeedback implements DFFeedback {

    @Override
    public boolean isCancelled() {
        // Never cancelled, so a task using this feedback always runs to its end.
        return false;
    }

    @Override
    public void addMessage(Type type, Object message, Throwable t) {
        // Every type, ERROR included, goes to standard output, printed with the enum name.
        System.out.println(type + ": " + message);
        if (t != null) {
            t.printStackTrace(System.out);
        }
    }

    @Override
    public void switchToIndeterminate() {
    }

    @Override
    public void switchToDeterminate(int workunits) {
    }

    @Override
    public void progress(int workunit) {
    }

    @Override
    public void finish() {
    }
}
