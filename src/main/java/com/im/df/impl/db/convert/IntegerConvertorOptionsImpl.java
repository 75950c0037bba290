/*
 * Mutable option holder for the integer and long convertors, carrying a single flag for whether
 * decimal input is accepted; it starts as true until setDecimalAccepted changes it.
 */
package com.im.df.impl.db.convert;

import com.chemaxon.ijc.data.convertors.DataConvertorOptions;

class IntegerConvertorOptionsImpl implements DataConvertorOptions.Int {

    private boolean decimalAccepted = true;

    public IntegerConvertorOptionsImpl() {
    }

    public void setDecimalAccepted(final boolean accepted) {
        this.decimalAccepted = accepted;
    }

    public boolean isDecimalAccepted() {
        return decimalAccepted;
    }

    @Override
    public String toString() {
        return "IntegerConvertorOptions[decimalAccepted=" + decimalAccepted + ']';
    }

}
