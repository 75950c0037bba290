/*
 * Creates a standard database field from a field DTO, but only when the DTO's implementation type
 * maps to the standard field type; for any other type it returns null.
 */
package com.im.df.impl.db.field;

import com.chemaxon.dif.db.spi.field.FieldFromDTOProvider;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.db.DBImplPrivateConstants;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.List;

public final class StandardFieldFromDTO implements FieldFromDTOProvider {

    @Override
    public DFField createField(String username, DFEntity entity,
            AbstractFieldInfo fldInfo, DFEnvironmentRW rw) {
        String id = fldInfo.getId();
        String name = fldInfo.getName();
        String description = fldInfo.getDescription();
        String type = fldInfo.getImplType();
        String fieldType = DBImplPrivateConstants.getFieldType(type);
        DFField fld = null;
        if ("IJC_Default_Implementation_v1_DBStandardField".equals(fieldType)) {
            // A DTO of this type must be a FieldInfo, or the cast throws ClassCastException. Its
            // column names and table index are passed on together with the id, name, description,
            // type and extended attributes.
            FieldInfo fi = (FieldInfo) fldInfo;
            List<String> columns = fi.getDBColumnNames();
            String[] colNames = columns.toArray(new String[columns.size()]);
            int tableIndex = fi.getTableIndex();
            fld = DBFieldStandard.createInstance(entity, id, name, description,
                    type, colNames, tableIndex, fldInfo.getXAttributes());
        }
        return fld;
    }
}
