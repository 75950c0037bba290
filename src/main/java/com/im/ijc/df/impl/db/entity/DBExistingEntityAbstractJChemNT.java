/*
 * Builds the operation definitions that promote an existing JChem table into an entity of the
 * handler's type, driven by the options object of type T from getOptions.
 * addJChemBaseEntityOperations appends the entity and its integer ID field to the caller's list.
 * It returns the new entity GUID so a subclass can then append its structure fields under the same
 * entity.
 */
package com.im.ijc.df.impl.db.entity;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.chemaxon.dif.db.api.entity.newtype.DBExistingEntityAbstractNT;
import com.im.commons.util.Utils;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.JChemCols;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class DBExistingEntityAbstractJChemNT<T extends DBExistingEntityAbstractJChemNTO>
        extends DBExistingEntityAbstractNT<T> {

    public DBExistingEntityAbstractJChemNT(DBEntitiesContainer parentContainer) {
        super(parentContainer);
    }

    /**
     * Appends exactly two operations, in order: the entity promotion, then the ID field promotion
     * that points back to it through etyID.
     */
    protected String addJChemBaseEntityOperations(List<OperationDefinition> ops) {
        T opts = getOptions();
        Map<String, String> props = new HashMap<>();
        // Flags are stored as upper-case strings, so a true option becomes "TRUE" and a false one
        // "FALSE".
        props.put("duplicateFiltering", Boolean.toString(opts.isDuplicateFiltering()).toUpperCase());
        props.put("emptyStructuresAllowed", Boolean.toString(opts.isEmptyStructuresAllowed()).toUpperCase());
        // Both GUIDs are created up front because each operation needs both: the entity op names
        // its ID field by idFldID and the field op names its entity by etyID.
        String etyID = Utils.createGuid();
        String idFldID = Utils.createGuid();

        OperationDefinition createEntityOpDef = OperationDefinitionFactory.promoteEntity(
                getSchemaImpl().getId(), etyID, getTableSetInfo(), null, opts.getIdFieldColumnInfo().getColumnName(),
                idFldID, getType(), opts.getNewDFItemName(), opts.getDescription(), props);
        ops.add(createEntityOpDef);

        // The ID field is bound to the options' ID column, labeled with the CD_ID display name and
        // given the integer standard field type; the entity op above passes null where the
        // cartridge standard handler passes a value generator.
        OperationDefinition idFieldOpDef = OperationDefinitionFactory.promoteField(
                getSchemaImpl().getId(), etyID, idFldID, Collections.singletonList(opts.getIdFieldColumnInfo().getColumnName()),
                Collections.singletonList(opts.getIdFieldColumnInfo().getNativeTypeDefinition().getJdbcType()),
                Collections.singletonList(null), null, null, JChemCols.CD_ID.getDisplayName(),
                "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl", 0,
                AbstractFieldInfo.Required.AUTO, Collections.singletonList(Boolean.FALSE), null);
        ops.add(idFieldOpDef);

        return etyID;
    }
}
