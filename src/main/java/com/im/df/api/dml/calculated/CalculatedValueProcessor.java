package com.im.df.api.dml.calculated;

/**
 * Receives a value computed in the background.
 */
public interface CalculatedValueProcessor {

    /**
     * @return false when the value is no longer wanted
     */
    boolean isNeeded();

    void setValue(Object value);

    /**
     * Gets the failure in place of a value when the computation fails.
     */
    void setException(Exception ex);
}
