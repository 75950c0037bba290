package com.im.commons;

/**
 * Receives a value when it is ready.
 */
public interface Callback<T> {

    /**
     * Implementations get the value as their only input and return nothing to the caller.
     */
    void apply(T input);
}
