package com.im.df.api.support;

/**
 * The options of a new type, checked before the item is created.
 */
public interface DFNewTypeOptions {

    /**
     * @return true if the item can be created with these options
     */
    boolean isValid();

    /**
     * @return why the options are not valid, or null
     */
    String getErrorMessage();
}
