package com.im.df.api.dml;

import java.util.Collection;

/**
 * Supplies extra operators of query expressions.
 */
public interface OperatorProvider {

    /**
     * Operators beyond the fixed set in Operators.getAll().
     */
    Collection<DFOperator> getOperators();
}
