package com.im.df.api.support;

import com.im.df.api.ddl.DFField;
import java.util.Map;

/**
 * Computes a value of a row from the values of other fields.
 */
public interface Calculable {

    /**
     * @return the fields the computation reads
     */
    DFField[] getParams();

    /**
     * @param row the values of the row by field id
     */
    Object getValue(Map<String, Object> row);
}
