package com.chemaxon.dif.db.spi.field;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;

/**
 * Builds the field of a stored field definition; registered in the default lookup.
 */
public interface FieldFromDTOProvider {

    /**
     * @param username the user of the schema (decides the ownership of user items)
     * @return the field, or null when the provider does not handle the implementation type
     */
    DFField createField(String username, DFEntity entity, AbstractFieldInfo fldInfo, DFEnvironmentRW env);
}
