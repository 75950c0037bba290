/*
 * The data type behind dynamic URL fields: its values are Strings and it keeps the calc template
 * in memory for the owning field to read and replace.
 */
package com.im.df.impl.db.field;

import com.chemaxon.dif.db.api.field.ColumnlessFieldDataTypeAbstractImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DFFieldCalcCapability;
import com.im.df.api.capabilities.DFFieldURLCapability;
import com.im.df.api.support.CalcTemplate;
import com.im.df.api.support.Calculable;

import org.openide.util.NbBundle;

public final class FieldURLDynamicDataTypeImpl extends ColumnlessFieldDataTypeAbstractImpl implements DFFieldURLCapability, DFFieldCalcCapability {

    private CalcTemplate calcTemplate;

    public Class getFieldClass() {
        return String.class;
    }

    @Override
    public Calculable getCalcTemplate() {
        return calcTemplate;
    }

    @Override
    public void setCalcTemplate(Calculable template, DFEnvironmentRW env) {
        // The environment is ignored and null is accepted; a Calculable that is not a CalcTemplate
        // fails with ClassCastException.
        this.calcTemplate = (CalcTemplate) template;
    }

    public String getDataTypeName() {
        // The display name is read from the resource bundle next to this class.
        return NbBundle.getMessage(FieldURLDynamicDataTypeImpl.class, "FieldURLDynamicDataTypeImpl.lbl.URL");
    }
}
