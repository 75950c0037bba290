package com.im.df.api.ddl;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DefaultValue;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import java.util.Map;

/**
 * A field (a column of values) of an entity.
 */
public interface DFField extends DFItem {

    /**
     * DFFields.isID and DFSchemas.find go through this entity, so a field must have one.
     */
    DFEntity getEntity();

    /**
     * @return the implementation type of the field
     */
    String getType();

    /**
     * @return the class of the values
     */
    Class<?> getFieldClass();

    /**
     * @return the convertor of raw values to the values of the field
     */
    DFDataConvertor getConvertor();

    Required getRequired();

    DefaultValue getDefaultValue();

    /**
     * @return the extra attributes of the field by name
     */
    Map<String, String> getXAttributes();

    /**
     * Changes the item, so it takes a read-write environment, unlike the getters.
     */
    void putXAttribute(String name, String value, DFEnvironmentRW env);

    /**
     * Whether a field needs a value.
     */
    enum Required {
        /** The value may be missing. */
        FALSE,
        /** A value must be given. */
        TRUE,
        /** The database supplies the value. */
        AUTO;

        /**
         * @return the constant of the server API with the same meaning
         */
        public AbstractFieldInfo.Required getFieldInfoConstant() {
            // Maps by constant name, so every constant here needs a constant of the same name in
            // AbstractFieldInfo.Required, or valueOf throws IllegalArgumentException.
            return AbstractFieldInfo.Required.valueOf(name());
        }
    }
}
