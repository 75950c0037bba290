package com.im.df.api.dml;

/**
 * An operator of a query expression.
 */
public interface DFOperator {

    /**
     * @return the name under which the operator is stored
     */
    String getPersistName();
}
