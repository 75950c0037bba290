package com.im.df.api.util;

import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;

/**
 * The types of the values a calculated field's script may return.
 */
public enum CalculatedReturnType {

    /**
     * Each constant creates one anonymous capability instance, and all calculated fields of that
     * type share it.
     */
    TEXT(String.class, new DFFieldTextCapability() {
    }),
    INTEGER(Integer.class, new DFFieldIntegerCapability() {
    }),
    /**
     * The value class is fixed once, when the enum is loaded: Float if single precision is set,
     * else Double.
     */
    DECIMAL(DFFieldFloatCapability.SINGLE_PRECISION ? Float.class : Double.class, new DFFieldFloatCapability() {
    }),
    BOOLEAN(Boolean.class, new DFFieldBooleanCapability() {
    });

    private final Class<?> fieldClass;
    private final DFFieldDataTypeCapability dataTypeCapability;

    CalculatedReturnType(Class<?> fieldClass, DFFieldDataTypeCapability dataTypeCapability) {
        this.fieldClass = fieldClass;
        this.dataTypeCapability = dataTypeCapability;
    }

    /**
     * @return the class of the values
     */
    public Class<?> getFieldClass() {
        return fieldClass;
    }

    /**
     * @return the data type capability a calculated field of this type has (one shared instance)
     */
    public DFFieldDataTypeCapability getDataTypeCapability() {
        return dataTypeCapability;
    }
}
