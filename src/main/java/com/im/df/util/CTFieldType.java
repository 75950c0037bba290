package com.im.df.util;

import com.im.commons.db.ddl.GenericColumnType;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * The types of virtual fields that may be created using Chemical Terms.
 * There is a 1:1 mapping between field types defined in this class and
 * corresponding generic column types.
 * </p><p>
 * Support of a column type in this class means that instiantiating ChemTerms
 * field implementations of that type is supported.
 * </p>
 */
public enum CTFieldType {

    /**
     * Last two values are default column length and scale, exposed through
     * getDefaultLengthAndScale; TEXT has a null scale.
     */
    INTEGER(GenericColumnType.INTEGER, Integer.class, DFFieldIntegerCapability.class,
        "IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBIntegerImpl",
        15, 0),
    TEXT(GenericColumnType.TEXT, String.class, DFFieldTextCapability.class,
        "IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBTextImpl",
        1000, null),
    /**
     * The Java value class depends on DFFieldFloatCapability.SINGLE_PRECISION, fixed when the enum
     * is initialised.
     */
    DECIMAL(GenericColumnType.FLOAT, DFFieldFloatCapability.SINGLE_PRECISION ? Float.class : Double.class, DFFieldFloatCapability.class,
        "IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBFloatField",
        32, 6),
    BOOLEAN(GenericColumnType.BOOLEAN, Boolean.class, DFFieldBooleanCapability.class,
        "IJC_Default_Implementation_v1_DBChemicalTermsField#IJC_Default_Implementation_v1_DBBooleanImpl",
        1, 0);

    private final GenericColumnType type;
    private final Class<?> clazz;
    private final Class<? extends DFFieldDataTypeCapability> capability;
    private final String implConstant;
    private final Integer length;
    private final Integer scale;

    /**
     * List of supported column types for Chemical Terms. This depends entirely
     * on CTFieldType enum contents.
     */
    public static final List<GenericColumnType> SUPPORTED_TYPES;

    static {
        // Enum constants are created before this static block runs, so values() is complete here;
        // the list follows declaration order.
        List<GenericColumnType> list = new ArrayList<GenericColumnType>();
        for(CTFieldType type: values()) {
            list.add(type.getGenericType());
        }
        SUPPORTED_TYPES = Collections.unmodifiableList(list);
    }

    CTFieldType(GenericColumnType type, Class<?> clazz, Class<? extends DFFieldDataTypeCapability> capability,
            String implConstant, Integer length, Integer scale) {
        this.type = type;
        this.clazz = clazz;
        this.capability = capability;
        this.implConstant = implConstant;
        this.length = length;
        this.scale = scale;
    }

    /**
     * Return order of column types as they should be used e.g. for display
     * or to ensure most important types are used when other things are tied.
     *
     * @return predefined array with defined order
     */
    public static CTFieldType[] getOrderForFavourites() {
        // A new array is returned on each call so callers cannot reorder the shared order.
        return new CTFieldType[] { DECIMAL, TEXT, INTEGER, BOOLEAN };
    }

    /**
     * Find CTFieldType instance that matches given generic type.
     * 
     * @param gt generic type to search for
     * @return single enum constant
     * @throws IllegalArgumentException if mapping for the given type cannot be
     * found
     */
    public static CTFieldType findByGenericType(GenericColumnType gt) {
        // Compared by identity, so an unlisted GenericColumnType throws instead of returning null.
        for(CTFieldType t: values()) if(t.getGenericType() == gt) return t;
        throw new IllegalArgumentException("Unsupported type: " + gt);
    }

    public String getDisplayName() { return type.getDisplayName(); }
    public Class<?> getClassForType() { return clazz; }
    public Class<? extends DFFieldDataTypeCapability> getCapabilityClassForType() { return capability; }
    public String getTypeImplConstant() { return implConstant; }
    /**
     * Fresh arrays are returned so callers may modify them without affecting the constant.
     */
    public String[] getDefaultColumnTypes() { return new String[] { type.getId() }; }
    public Integer[] getDefaultLengthAndScale() { return new Integer[] { length, scale }; }
    public GenericColumnType getGenericType() { return type; }
}
