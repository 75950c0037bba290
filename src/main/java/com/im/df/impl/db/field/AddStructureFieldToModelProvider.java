/*
 * Adds a standard structure field to an entity's model, but only for one exact type identifier. It
 * builds the field from the field info, initialises its database type, registers it with the
 * entity's field access and returns it. Any other type gets null.
 */
package com.im.df.impl.db.field;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.spi.field.AddFieldToModelProvider;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.support.DFNewType;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.Map;

public final class AddStructureFieldToModelProvider implements AddFieldToModelProvider {

    public DFField register(String type, DFNewType<?> nt, AbstractFieldInfo fInfo, DFEntity ety, Map<String, DFItem> instances, DFEnvironmentRW env) {
        // Only an exact string match is handled. The casts below assume the info is a FieldInfo
        // and the entity a DBEntityAbstractImpl.
        if ("IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBJChemStructureImpl".equals(type)) {
            DBFieldStandard fld = DBFields.createStandardField((FieldInfo) fInfo, env, (DBEntityAbstractImpl) ety);
            fld.initTypeDB(env);
            ((DBEntityAbstractImpl) ety).getFieldAccess().registerItem(fld, true, env);
            return fld;
        }
        return null;
    }
}
