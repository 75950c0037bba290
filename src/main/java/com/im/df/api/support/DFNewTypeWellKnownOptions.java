package com.im.df.api.support;

/**
 * The options of new types that callers can set without knowing the implementation.
 */
public final class DFNewTypeWellKnownOptions {

    private DFNewTypeWellKnownOptions() {
    }

    /**
     * The options of a new view.
     */
    public interface NewView {

        /**
         * Sets the name, made unique among the existing views.
         */
        void setNewDFItemNameSafe(String name);
    }
}
