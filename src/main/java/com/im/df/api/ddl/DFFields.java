package com.im.df.api.ddl;

import com.im.df.api.capabilities.DFFieldDateCapability;
import com.im.df.api.util.DIFUtilities;

/**
 * Helpers on fields.
 */
public final class DFFields {

    private DFFields() {
    }

    /**
     * @return true if the field holds dates with the time of day
     */
    public static boolean isDateTime(DFField field) {
        DFFieldDateCapability date = DIFUtilities.findCapability(field, DFFieldDateCapability.class);
        return date != null && date.isDateTime();
    }
}
