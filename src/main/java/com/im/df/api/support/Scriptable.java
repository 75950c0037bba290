package com.im.df.api.support;

/**
 * Something computed by a script.
 */
public interface Scriptable {
}
