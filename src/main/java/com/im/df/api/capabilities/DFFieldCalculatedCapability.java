package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFField;
import com.im.df.api.support.Scriptable;
import com.im.df.api.util.CalculatedReturnType;

/**
 * A field whose values a user script computes from other fields.
 */
public interface DFFieldCalculatedCapability extends DFFieldCalcCapability {

    /**
     * The return type declared for the script.
     */
    CalculatedReturnType getCalculatedReturnType();

    /**
     * @return the fields the script reads
     */
    DFField[] getParams();

    /**
     * The script that computes the values from the fields getParams lists.
     */
    Scriptable getScriptable();

    /**
     * @return the data type of the computed values
     */
    DFFieldDataTypeCapability getTypeCapability();
}
