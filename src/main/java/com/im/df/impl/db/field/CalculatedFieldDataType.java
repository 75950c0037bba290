/*
 * Column-less data type whose values are wrapped values rather than plain typed values; its
 * display name comes from the resource bundle.
 */
package com.im.df.impl.db.field;

import com.chemaxon.dif.db.api.field.ColumnlessFieldDataTypeAbstractImpl;
import com.im.df.api.capabilities.DFFieldValueWrapperCapability;
import com.im.df.api.dml.calculated.DFWrappedValue;

import org.openide.util.NbBundle;

/**
 * Column-less value wrapper.
 *
 */
public class CalculatedFieldDataType extends ColumnlessFieldDataTypeAbstractImpl //
        implements DFFieldValueWrapperCapability {

    /**
     * Every value of this data type is a DFWrappedValue.
     */
    public Class getFieldClass() {
        return DFWrappedValue.class;
    }

    public String getDataTypeName() {
        return NbBundle.getBundle(CalculatedFieldDataType.class).getString("CalculatedFieldDataType.name");
    }
}
