/*
 * Describes the value type of an extension field: a display name, the Java class of its values and
 * the convertor for them, with every instance marked Required.AUTO. A type is sortable only when
 * its value class implements Comparable. Nested subclasses pair a localized name from the bundle
 * with one field capability interface and a fixed or given convertor. ExtensionField uses the base
 * class directly for value classes that none of the subclasses cover.
 */
package com.im.df.impl.db.field.extension;

import com.chemaxon.dif.db.api.field.ColumnlessFieldDataTypeAbstractImpl;
import com.im.df.api.capabilities.DFFieldBinaryCapability;
import com.im.df.api.capabilities.DFFieldBooleanCapability;
import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.capabilities.DFFieldFloatCapability;
import com.im.df.api.capabilities.DFFieldIntegerCapability;
import com.im.df.api.capabilities.DFFieldStructureCapability;
import com.im.df.api.capabilities.DFFieldTextArrayCapability;
import com.im.df.api.capabilities.DFFieldTextCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.impl.db.convert.Convertors;

import java.util.Date;

import org.openide.util.NbBundle;

public class ExtensionFieldDataType extends ColumnlessFieldDataTypeAbstractImpl {

    /**
     * Shown as the type's name; subclasses take it from the bundle, and the generic case builds it
     * from the class's simple name.
     */
    private final String dataTypeName;
    private final Class<?> fieldClass;

    /**
     * Every type, including each subclass, goes through this constructor, so each one gets its
     * convertor set and Required.AUTO.
     */
    public ExtensionFieldDataType(String dataTypeName,
            Class<?> fieldClass,
            DFDataConvertor convertor) {
        this.dataTypeName = dataTypeName;
        this.fieldClass = fieldClass;
        this.setConvertor(convertor);
        setRequired(DFField.Required.AUTO);
    }

    @Override
    public String getDataTypeName() {
        return dataTypeName;
    }

    @Override
    public Class<?> getFieldClass() {
        return fieldClass;
    }

    /**
     * Decided by the value class alone: Integer, Double, Boolean, Date and String are Comparable,
     * while String[] and byte[] are not, so the text array and binary types are unsortable.
     */
    @Override
    public boolean isSortable() {
        return Comparable.class.isAssignableFrom(fieldClass);
    }

    /**
     * Fixed to Boolean values with the BOOLEAN convertor.
     */
    static final class BooleanDataType
            extends ExtensionFieldDataType
            implements DFFieldBooleanCapability {

        BooleanDataType() {
            super(NbBundle.getMessage(ExtensionFieldDataType.class,
                    "ExtensionFieldBooleanType.name"), Boolean.class, Convertors.BOOLEAN);
        }

    }

    /**
     * Takes both class and convertor, so Double and Float values share one decimal type while each
     * keeps its own conversion.
     */
    static final class DecimalDataType
            extends ExtensionFieldDataType
            implements DFFieldFloatCapability {

        DecimalDataType(Class<?> fieldValueClass, DFDataConvertor convertor) {
            super(NbBundle.getMessage(ExtensionFieldDataType.class,
                    "ExtensionFieldDecimalType.name"), fieldValueClass, convertor);
        }

    }

    /**
     * Likewise serves both Integer and Long, each with its own convertor.
     */
    static final class IntegerDataType
            extends ExtensionFieldDataType
            implements DFFieldIntegerCapability {

        IntegerDataType(Class<?> fieldValueClass, DFDataConvertor convertor) {
            super(NbBundle.getMessage(ExtensionFieldDataType.class,
                    "ExtensionFieldIntegerType.name"), fieldValueClass, convertor);
        }

    }

    /**
     * Fixed to String[] values with the TEXT_ARRAY convertor.
     */
    static final class TextArrayDataType
            extends ExtensionFieldDataType
            implements DFFieldTextArrayCapability {

        TextArrayDataType() {
            super(NbBundle.getMessage(ExtensionFieldDataType.class,
                    "ExtensionFieldTextArrayType.name"), String[].class, Convertors.TEXT_ARRAY);
        }

    }

    static final class TextDataType
            extends ExtensionFieldDataType
            implements DFFieldTextCapability {

        TextDataType() {
            super(NbBundle.getMessage(ExtensionFieldDataType.class,
                    "ExtensionFieldTextType.name"), String.class, Convertors.TO_STRING);
        }

    }

    static final class BinaryDataType
            extends ExtensionFieldDataType
            implements DFFieldBinaryCapability {

        BinaryDataType() {
            super(NbBundle.getMessage(ExtensionFieldDataType.class,
                    "ExtensionFieldBinaryType.name"), byte[].class, Convertors.BINARY);
        }

    }

    static final class DateDataType
            extends ExtensionFieldDataType
            implements DFFieldDateCapability {

        DateDataType() {
            super(NbBundle.getMessage(ExtensionFieldDataType.class,
                    "ExtensionFieldDateType.name"), Date.class, Convertors.DATE);
        }

        /**
         * Marks this type's values as plain dates rather than date-time values.
         */
        @Override
        public boolean isDateTime() {
            return false;
        }

    }

    /**
     * One structure type serves several value classes, such as Structure, Molecule and Molecule[],
     * all with the STRUCTURE convertor; only the class passed in differs.
     */
    static final class StructureDataType
            extends ExtensionFieldDataType
            implements DFFieldStructureCapability {

        StructureDataType(Class<?> fieldValueClass) {
            super(NbBundle.getMessage(ExtensionFieldDataType.class,
                    "ExtensionFieldStructureType.name"), fieldValueClass, Convertors.STRUCTURE);
        }

    }

}
