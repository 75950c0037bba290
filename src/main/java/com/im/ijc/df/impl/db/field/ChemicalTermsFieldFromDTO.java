/*
 * Rebuilds a chemical-terms field from its transfer object when the field type derived from the
 * implementation type names the chemical-terms field. For any other type it returns null.
 */
package com.im.ijc.df.impl.db.field;

import com.chemaxon.dif.db.spi.field.FieldFromDTOProvider;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.friend.db.DBImplPrivateConstants;
import com.im.df.impl.db.field.DBFieldChemicalTerms;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;

import java.util.List;

public final class ChemicalTermsFieldFromDTO implements FieldFromDTOProvider {

    @Override
    public DFField createField(String username, DFEntity entity, AbstractFieldInfo fldInfo, DFEnvironmentRW rw) {
        String id = fldInfo.getId();
        String name = fldInfo.getName();
        String desc = fldInfo.getDescription();
        String type = fldInfo.getImplType();
        String fieldType = DBImplPrivateConstants.getFieldType(type);
        DFField fld = null;
        if ("IJC_Default_Implementation_v1_DBChemicalTermsField".equals(fieldType)) {
            // The transfer object is cast to FieldInfo, and its column names are passed as an
            // array together with its table index.
            final FieldInfo fi = (FieldInfo) fldInfo;
            List<String> columns = fi.getDBColumnNames();
            String[] colNames = columns.toArray(new String[columns.size()]);
            int tableIndex = fi.getTableIndex();
            fld = DBFieldChemicalTerms.createInstance(entity, id, name, desc, type, colNames, tableIndex, rw);
        }
        return fld;

    }
}
