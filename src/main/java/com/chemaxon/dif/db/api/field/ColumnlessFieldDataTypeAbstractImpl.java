package com.chemaxon.dif.db.api.field;

import com.chemaxon.dif.db.api.item.DBItemAbstractImpl;
import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DefaultValue;

/**
 * The data type of a field: the class and convertor of its values, whether a value is required and
 * its default. It is a capability of the field it belongs to.
 */
public abstract class ColumnlessFieldDataTypeAbstractImpl implements DFFieldDataTypeCapability {

    /**
     * Null until setField is called. addCapability needs it set, and the cast there throws unless
     * the field is a DBItemAbstractImpl.
     */
    private DFField field;
    private DFDataConvertor convertor;
    /**
     * A value is not required unless this is set otherwise.
     */
    private DFField.Required required = DFField.Required.FALSE;
    /**
     * Starts as a null default value until one is set.
     */
    private DefaultValue defaultValue = DefaultValue.createNull(0);

    public abstract Class getFieldClass();

    /**
     * @return the name of the data type shown to the user
     */
    public abstract String getDataTypeName();

    public boolean isSortable() {
        return true;
    }

    public DFField getField() {
        return field;
    }

    /**
     * Package-private: only code in this package sets the field.
     */
    void setField(DFField field) {
        this.field = field;
    }

    public DFDataConvertor getConvertor() {
        return convertor;
    }

    public void setConvertor(DFDataConvertor convertor) {
        this.convertor = convertor;
    }

    public DFField.Required getRequired() {
        return required;
    }

    public void setRequired(DFField.Required required) {
        this.required = required;
    }

    public DefaultValue getDefaultValue() {
        return defaultValue;
    }

    void setDefaultValue(DefaultValue defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * Called when the field's type is initialized; the field is set by then.
     *
     * @param validRequiredValues the values {@code required} may be changed to; not used here
     * @param generator the value generator of the field, not used here
     */
    public void init(DFField.Required required, DFField.Required[] validRequiredValues, Object generator) {
        this.required = required;
    }

    /**
     * Adds a capability to the field of this data type.
     */
    protected void addCapability(DFCapability capability) {
        ((DBItemAbstractImpl) field).addCapability(capability);
    }
}
