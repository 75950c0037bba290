package com.im.df.api.dml;

/**
 * An operand that is a constant value.
 */
public interface DFTermValue extends DFTerm {

    /**
     * May be null. Array values compare by their content.
     */
    Object getValue();
}
