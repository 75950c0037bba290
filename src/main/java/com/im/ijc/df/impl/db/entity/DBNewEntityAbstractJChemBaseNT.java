/*
 * Shared steps for new JChem base entities, which subclasses combine in createOperations. First
 * comes a table-creation operation built from the options, then an entity operation and an
 * ID-field operation that refer to it by its operation ID. The methods must be called in that
 * order, since the entity method takes the table operation's ID as input.
 */
package com.im.ijc.df.impl.db.entity;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.im.commons.util.Utils;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.JChemCols;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;

import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public abstract class DBNewEntityAbstractJChemBaseNT<T extends DBNewEntityJChemNTO> extends DBNewEntityAbstractJChemNT<T> {

    private static final Logger logger = Logger.getLogger(DBNewEntityAbstractJChemBaseNT.class.getName());

    public DBNewEntityAbstractJChemBaseNT(final DBEntitiesContainer dBEntitiesContainer) {
        super(dBEntitiesContainer);
    }

    /**
     * Appends the table-set operation built from the options' table name, property table, JChem
     * table type, fingerprint sizes, stereo and tautomer flags and standardizer config, and
     * returns its ID for the operations that follow.
     */
    protected String addJChemBaseTableOperationDefinition(final List<OperationDefinition> ops) {
        final T opts = getOptions();
        final int tableType = opts.getJchemTableType();
        final OperationDefinition createTableOpDef = OperationDefinitionFactory.addTableSetJCB(
                getSchemaImpl().getId(),
                opts.getTableName().getSchema(),
                opts.getTableName().getTable(),
                opts.getJChemPropertyTable().getSchema(),
                opts.getJChemPropertyTable().getTable(),
                tableType,
                opts.getNumberOfInts(),
                opts.getNumberOfOnes(),
                opts.getNumberOfEdges(),
                opts.isAbsoluteStereo(),
                opts.isTautomerDuplicateChecking(),
                opts.getStandardizerConfig());

        ops.add(createTableOpDef);
        return createTableOpDef.getID();
    }

    protected String addJChemBaseEntityOperations(final List<OperationDefinition> ops, final String createTableOpDefID) {
        final T opts = getOptions();

        // The ID column is always the lowercase cd_id column of the JChem table.
        final String pkColumnName = JChemCols.CD_ID.lowerCase();
        final Map<String, String> props = new HashMap<String, String>();
        // Flags are stored as uppercase strings, so true becomes TRUE and false becomes FALSE.
        props.put("duplicateFiltering", Boolean.toString(opts.isDuplicateFiltering()).toUpperCase());
        props.put("emptyStructuresAllowed", Boolean.toString(opts.isEmptyStructuresAllowed()).toUpperCase());
        final String etyID = Utils.createGuid();
        final String idFldID = Utils.createGuid();

        // The structure column name is left null here, and the entity points at its table through
        // the creation operation's ID rather than at an existing table.
        final OperationDefinition createEntityOpDef = OperationDefinitionFactory.addEntity(
                getSchemaImpl().getId(),
                etyID,
                createTableOpDefID,
                null, // structureColumnName
                pkColumnName, // id columnName
                idFldID,
                getType(),
                opts.getNewDFItemName(),
                opts.getDescription(),
                props);
        ops.add(createEntityOpDef);

        // The ID field is promoted on cd_id as an INTEGER column labelled with its display name,
        // using the standard integer field type and automatic requiredness; the table is again
        // referenced through createTableOpDefID.
        final OperationDefinition idFieldOpDef = OperationDefinitionFactory.promoteField(
                getSchemaImpl().getId(),
                etyID,
                idFldID,
                Collections.singletonList(pkColumnName),
                Collections.singletonList(Types.INTEGER),
                Collections.singletonList(null),
                null,
                createTableOpDefID,
                JChemCols.CD_ID.getDisplayName(),
                "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl",
                0,
                AbstractFieldInfo.Required.AUTO,
                Collections.singletonList(Boolean.FALSE),
                null);
        ops.add(idFieldOpDef);
        return etyID;
    }
}
