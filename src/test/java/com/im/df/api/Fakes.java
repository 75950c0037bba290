package com.im.df.api;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Builds fake schema items for tests: each listed method returns its value (a Supplier is asked
 * on every call), equals is identity, any other method fails.
 */
public final class Fakes {

    private Fakes() {
    }

    /**
     * Answers are keyed by method name only, so overloads share one answer. The name is used by
     * toString and in failure messages.
     */
    public static <T> T fake(Class<T> iface, String name, Map<String, Object> answers) {
        Object proxy = Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, (p, m, args) -> {
            switch (m.getName()) {
                case "equals":
                    // Identity, so two fakes with the same answers are never equal.
                    return p == args[0];
                case "hashCode":
                    return System.identityHashCode(p);
                case "toString":
                    return name;
                default:
                    // containsKey, not a null check, so an answer listed as null is returned as
                    // null.
                    if (!answers.containsKey(m.getName())) {
                        throw new UnsupportedOperationException(name + "." + m.getName());
                    }
                    Object a = answers.get(m.getName());
                    // A Supplier is asked again on every call, so the answer can change between
                    // calls.
                    return a instanceof Supplier ? ((Supplier<?>) a).get() : a;
            }
        });
        return iface.cast(proxy);
    }
}
