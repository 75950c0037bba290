package com.im.df.api.support;

/**
 * How an update is recorded for undo. Only passed to deprecated methods that ignore it.
 */
public final class DFUndoConfig {
}
