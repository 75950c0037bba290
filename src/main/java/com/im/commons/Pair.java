/*
 * Holds two values, either of which may be null, in final fields with value equality. equals and
 * hashCode compare both parts through the null-aware Objects methods, so equal pairs hash alike
 * and can serve as map keys.
 */
package com.im.commons;

import java.util.Objects;

/**
 * Two values; equal to another pair with equal values.
 */
public final class Pair<A, B> {

    public final A first;
    public final B second;

    private Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<>(first, second);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }
}
