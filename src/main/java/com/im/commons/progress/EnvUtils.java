package com.im.commons.progress;

/**
 * Factories of environments and feedbacks.
 */
public final class EnvUtils {

    private EnvUtils() {
    }

    /**
     * A feedback that can be cancelled by its owner.
     */
    public interface DFFeedbackWithCancel extends DFFeedback {

        void requestCancel();
    }

    /**
     * Wraps the feedback; the result is cancelled when the wrapped one is or when
     * {@link DFFeedbackWithCancel#requestCancel()} was called.
     */
    public static DFFeedbackWithCancel createFeedbackWithCancel(final DFFeedback feedback) {
        return new DFFeedbackWithCancel() {
            // volatile, so a cancel requested on one thread is seen by the task polling on
            // another.
            private volatile boolean cancelled;

            @Override
            public void requestCancel() {
                // One-way: once set, this feedback stays cancelled.
                cancelled = true;
            }

            @Override
            public boolean isCancelled() {
                // Cancelling flows inward only: requestCancel never reaches the wrapped feedback.
                return cancelled || feedback.isCancelled();
            }

            @Override
            public void addMessage(Type type, Object message, Throwable t) {
                // Messages and progress go to the wrapped feedback unchanged.
                feedback.addMessage(type, message, t);
            }

            @Override
            public void switchToIndeterminate() {
                feedback.switchToIndeterminate();
            }

            @Override
            public void switchToDeterminate(int workunits) {
                feedback.switchToDeterminate(workunits);
            }

            @Override
            public void progress(int workunit) {
                feedback.progress(workunit);
            }

            @Override
            public void finish() {
                feedback.finish();
            }
        };
    }

    /**
     * A read-write environment with the feedback of the given environment and the given lock.
     */
    public static DFEnvironmentRW createRWFromRO(final DFEnvironmentRO env, final DFLock lock) {
        return new DFEnvironmentRW() {
            @Override
            public DFLock getLock() {
                // The lock is passed on as given; it is neither checked nor released here.
                return lock;
            }

            @Override
            public DFFeedback getFeedback() {
                // The feedback is read from env on each call instead of being captured at
                // creation.
                return env.getFeedback();
            }
        };
    }
}
