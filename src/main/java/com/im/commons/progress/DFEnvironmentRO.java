package com.im.commons.progress;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The environment of a task that only reads: it gives the feedback of the task.
 */
public interface DFEnvironmentRO {

    /**
     * An environment whose feedback is never cancelled; messages go to the log only.
     */
    DFEnvironmentRO DEV_NULL = new DFEnvironmentRO() {
        // Holds no state, so every user of DEV_NULL shares this one instance.
        private final DFFeedback feedback = new DFFeedback() {
            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public void addMessage(Type type, Object message, Throwable t) {
                // ERROR is logged at WARNING so it shows at the default INFO level. All other
                // types, WARNING included, go to FINE and are hidden by default.
                Logger.getLogger(DFEnvironmentRO.class.getName()).log(
                        type == Type.ERROR ? Level.WARNING : Level.FINE, String.valueOf(message), t);
            }

            // Progress calls are ignored.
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
        };

        @Override
        public DFFeedback getFeedback() {
            return feedback;
        }
    };

    DFFeedback getFeedback();
}
