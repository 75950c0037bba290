package com.im.df.api.support;

/**
 * A Chemical Terms field with the same formula exists already.
 */
public class DuplicateCTFieldException extends RuntimeException {

    /**
     * Unchecked, with a fixed message and no cause.
     */
    public DuplicateCTFieldException() {
        super("A Chemical Terms field with the same formula exists already");
    }
}
