/*
 * Supplies one shared logger for schema errors, taken once from the global Lookup or, if none is
 * registered there, a default that reports each item as an INFO feedback message followed by an
 * empty INFO message.
 */
package com.im.df.impl.db;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;

import org.openide.util.Lookup;

public abstract class SchemaErrorLogger {

    public abstract void log(SchemaErrorInfo item, DFEnvironmentRO env);

    /**
     * Synchronized so concurrent first calls create and cache a single instance.
     */
    public static final synchronized SchemaErrorLogger getDefault() {
        if (instance == null) {
            instance = Lookup.getDefault().lookup(SchemaErrorLogger.class);
        }
        if (instance == null) {
            instance = new DefaultErrorLogger();
        }
        return instance;
    }

    private static SchemaErrorLogger instance = null;

    private static class DefaultErrorLogger extends SchemaErrorLogger {

        @Override
        public void log(SchemaErrorInfo item, DFEnvironmentRO env) {
            env.getFeedback().addMessage(DFFeedback.Type.INFO, item, null);
            env.getFeedback().addMessage(DFFeedback.Type.INFO, "", null);
        }
    }
}
