package com.im.commons.base;

import com.google.common.collect.ImmutableMap;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Values that code running on a thread finds without having them passed along: values by class,
 * given when a task is run in a context, and named properties. Contexts nest; what the innermost
 * context lacks is looked up in the enclosing ones. Outside any context the thread has an empty
 * context of its own.
 */
public final class ThreadContext {

    /**
     * Each thread gets its own empty root context on first use, with no parent.
     */
    private static final ThreadLocal<ThreadContext> CURRENT =
            ThreadLocal.withInitial(() -> new ThreadContext(null, ImmutableMap.<Class<?>, Object>of()));

    private final ThreadContext parent;
    private final ImmutableMap<Class<?>, Object> values;
    /**
     * Unlike values, properties can be set at any time; the HashMap is unsynchronized, so they
     * belong to the thread that owns the context.
     */
    private final Map<String, Object> properties = new HashMap<>();

    private ThreadContext(ThreadContext parent, ImmutableMap<Class<?>, Object> values) {
        this.parent = parent;
        this.values = values;
    }

    /**
     * @return the context of the current thread
     */
    public static ThreadContext getCurrent() {
        return CURRENT.get();
    }

    /**
     * Calls the task in a new context, nested in the current one, with the given values; the
     * previous context is current again afterwards.
     */
    public static <T> T callInContext(Callable<T> task, ImmutableMap<Class<?>, Object> values) throws Exception {
        ThreadContext previous = CURRENT.get();
        // The new context links to the previous one, so lookups fall through to it.
        CURRENT.set(new ThreadContext(previous, values));
        try {
            return task.call();
        } finally {
            // Restored in finally, so an exception from the task does not leave the nested context
            // current.
            CURRENT.set(previous);
        }
    }

    /**
     * Runs the task in a new context, nested in the current one, with the given values; the
     * previous context is current again afterwards.
     */
    public static void runInContext(Runnable task, ImmutableMap<Class<?>, Object> values) {
        ThreadContext previous = CURRENT.get();
        CURRENT.set(new ThreadContext(previous, values));
        try {
            task.run();
        } finally {
            CURRENT.set(previous);
        }
    }

    /**
     * @return the value given for the class by this context or the nearest enclosing one that has
     *         it; null when none has
     */
    public <T> T get(Class<T> type) {
        for (ThreadContext c = this; c != null; c = c.parent) {
            // The nearest context that has the key wins, even over an outer one with another
            // value.
            if (c.values.containsKey(type)) {
                return type.cast(c.values.get(type));
            }
        }
        return null;
    }

    /**
     * @return the property set in this context or the nearest enclosing one that has it; null
     *         when none has
     */
    public Object getProperty(String name) {
        for (ThreadContext c = this; c != null; c = c.parent) {
            // containsKey rather than a null test, so a property set to null in an inner context
            // hides the enclosing value and null is returned.
            if (c.properties.containsKey(name)) {
                return c.properties.get(name);
            }
        }
        return null;
    }

    /**
     * Sets a property of this context; it is seen until the context ends, also by the contexts
     * nested in it.
     */
    public void setProperty(String name, Object value) {
        // Only this context changes: once a nested context ends its properties are gone. On a
        // thread's root context they stay for the thread's life.
        properties.put(name, value);
    }
}
