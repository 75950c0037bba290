/*
 * Checks ThreadContext scoping. callInContext and runInContext install a context that holds the
 * given class-keyed values while a task runs, and a nested context sees its own values plus those
 * of the enclosing one. The previous context comes back when a task returns or throws. Properties
 * set inside a context vanish with it, and a context is visible only to the thread that installed
 * it.
 */
package com.im.commons.base;

import static org.junit.jupiter.api.Assertions.*;

import com.google.common.collect.ImmutableMap;
import org.junit.jupiter.api.Test;

class ThreadContextTest {

    @Test
    void nestedContextSeesItsOwnAndEnclosingValues() throws Exception {
        String seen = ThreadContext.callInContext(() -> {
            // The property is set on the outer context and, as the inner assertions show, is read
            // through the nested one too.
            ThreadContext.getCurrent().setProperty("query", "q1");
            ThreadContext.runInContext(() -> {
                // The inner map overrides Integer (2 instead of 1), while String is inherited from
                // the outer map.
                assertEquals(Integer.valueOf(2), ThreadContext.getCurrent().get(Integer.class));
                assertEquals("outer", ThreadContext.getCurrent().get(String.class));
                assertEquals("q1", ThreadContext.getCurrent().getProperty("query"));
            }, ImmutableMap.<Class<?>, Object>of(Integer.class, 2));
            // the inner value is gone, the outer one is back
            assertEquals(Integer.valueOf(1), ThreadContext.getCurrent().get(Integer.class));
            return ThreadContext.getCurrent().get(String.class);
        }, ImmutableMap.<Class<?>, Object>of(String.class, "outer", Integer.class, 1));

        // callInContext passes the task's return value through to the caller.
        assertEquals("outer", seen);
        // Outside any context, lookups return null rather than throwing.
        assertNull(ThreadContext.getCurrent().get(String.class));
        assertNull(ThreadContext.getCurrent().getProperty("query"));
    }

    @Test
    void previousContextIsRestoredWhenTheTaskFails() {
        ThreadContext before = ThreadContext.getCurrent();
        assertThrows(IllegalStateException.class, () -> ThreadContext.runInContext(() -> {
            throw new IllegalStateException("failed");
        }, ImmutableMap.<Class<?>, Object>of(String.class, "x")));
        // The very same context object is current again after the exception propagates out of
        // runInContext.
        assertSame(before, ThreadContext.getCurrent());
        assertNull(ThreadContext.getCurrent().get(String.class));
    }

    @Test
    void contextIsPerThread() throws Exception {
        Object[] other = new Object[1];
        ThreadContext.runInContext(() -> {
            // A new thread does not inherit the context of the thread that started it, so it reads
            // null.
            Thread t = new Thread(() -> other[0] = ThreadContext.getCurrent().get(String.class));
            t.start();
            try {
                // join makes the write to other[0] visible before the assertion below reads it.
                t.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }, ImmutableMap.<Class<?>, Object>of(String.class, "mine"));
        assertNull(other[0]);
    }
}
