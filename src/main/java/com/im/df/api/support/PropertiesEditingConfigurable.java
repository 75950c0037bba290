package com.im.df.api.support;

import com.im.commons.progress.DFEnvironmentRW;

/**
 * An item whose properties can be made read-only for the user.
 */
public interface PropertiesEditingConfigurable {

    /**
     * @param property the name of the bean property
     * @return false for a property made read-only
     */
    boolean isPropertyEditable(String property);

    /**
     * An item whose properties can be made read-only or editable one by one.
     */
    interface Extra extends PropertiesEditingConfigurable {

        /**
         * @param property the name of the bean property
         */
        void setPropertyEditable(String property, boolean editable, DFEnvironmentRW env);
    }
}
