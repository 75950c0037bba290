package com.im.df.api.support;

import java.util.List;

/**
 * Converts raw values (text, numbers...) to the values of one data type.
 */
public interface DFDataConvertor {

    /**
     * @param messages receives the warnings of the conversion, may be null
     * @throws RuntimeException when the value cannot be converted
     */
    Object convert(Object value, Object options, List<String> messages);

    /**
     * The same conversion without a list for warnings.
     */
    Object convert(Object value, Object options);

    /**
     * Whether the value is accepted under these options.
     */
    boolean checkDataAcceptance(Object value, Object options);

    /**
     * @return new options of this convertor, or null if it has none
     */
    Object createOptions();
}
