/*
 * Defines a new-entity type for a standard table whose structures sit in a CLOB column indexed by
 * the JChem cartridge. createOperations builds an ordered list of operation definitions: create
 * table, an optional sequence, the cartridge index, the entity, its integer ID field and the JChem
 * special fields. Each later step refers to earlier steps by their IDs, so the list order matches
 * the dependencies. Every setting is read from the options object that createOptions makes and
 * getOptions returns.
 */
package com.im.ijc.df.impl.db.entity;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.ijc.db.dao.data.generators.DFValueGenerator;
import com.chemaxon.ijc.db.dao.data.generators.SequenceValueGeneratorOptions;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.JChemCartridgeStandardCapability;
import com.im.df.impl.db.entity.DBEntityJChemCartStandardImpl;
import com.im.df.impl.db.entity.JChemEntityUtils;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

public class DBNewEntityJChemCartStandardNT extends DBNewEntityAbstractJChemNT<DBNewEntityJChemCartStandardNTO> {
    private static final Logger LOG = Logger.getLogger(DBNewEntityJChemCartStandardNT.class.getName());

    public DBNewEntityJChemCartStandardNT(DBEntitiesContainer  dBEntitiesContainer) {
        super(dBEntitiesContainer);

    }

    @Override
    public List<Class> getCapabilityTypes() {
        // The added capability goes into a new list, leaving the list from the parent unchanged.
        List<Class> list = new ArrayList<Class>(super.getCapabilityTypes());
        list.add(JChemCartridgeStandardCapability.class);
        return list;
    }


    public String getName() {
        return NbBundle.getMessage(DBNewEntityJChemCartStandardNT.class, "NAME_newJChemCartStandardEnt");
    }

    protected DBEntityAbstractImpl createEntity(AbstractEntityInfo dto, DFEnvironmentRW env) {
        // The DTO must be an EntityInfo; any other type fails on the cast with a
        // ClassCastException.
        return  DBEntityJChemCartStandardImpl.createInstance(getContainer().getSchemaImpl(), (EntityInfo) dto, null, env);
    }

    @Override
    public String getType() {
        // This type string is also passed to the entity operation in createOperations, so the
        // created entity records it.
        return "IJC_Default_Implementation_v1_DBEntityJChemCartStandard";
    }

    @Override
    protected DBNewEntityJChemCartStandardNTO createOptions() {
        return new DBNewEntityJChemCartStandardNTO(getContainer());
    }

    /**
     * Appends all definitions to ops and returns the GUID of the new entity, so callers can hang
     * further operations on it.
     */
    protected String createOperations(List<OperationDefinition> ops) {
        // get the output object and create the definitions
        DBNewEntityJChemCartStandardNTO opts = getOptions();


        String pkColumnName = opts.getIdColumnName();
        String dbSchemaName = opts.getTableName().getSchema();



        // props
        Map<String,String> props = new HashMap<String,String>();
        // Flags are stored as upper-case strings, e.g. true becomes TRUE, and go to the entity
        // operation as properties.
        props.put("duplicateFiltering", Boolean.toString(opts.isDuplicateFiltering()).toUpperCase());
        props.put("emptyStructuresAllowed", Boolean.toString(opts.isEmptyStructuresAllowed()).toUpperCase());

        String structColName = opts.getStructureColumnName();
        // The column definition is the name plus a type, e.g. STRUCTURE CLOB with the default name
        // from the options.
        String structColDef = structColName + " " + "CLOB";

        String createTableOpDefID = addCreateStdTableOperation(ops,structColDef);

        DFValueGenerator.Options vgOpts = opts.getValueGeneratorOptions();
        OperationDefinition createSequenceOpDef = null;
        // A sequence operation is added only when the generator options ask for a new object and
        // are sequence-based; otherwise createSequenceOpDef stays null and the entity gets a null
        // sequence ID.
        if (vgOpts.isCreateNew() && vgOpts instanceof SequenceValueGeneratorOptions){
            SequenceValueGeneratorOptions svo = (SequenceValueGeneratorOptions)vgOpts;
            SchemaQualifiedName sequenceName = svo.getSequenceName();
            createSequenceOpDef =  OperationDefinitionFactory.addSequence(sequenceName.getSchema(), sequenceName.getTable());
            ops.add(createSequenceOpDef);
        }

        // addjchemIndex
        OperationDefinition createIndexOpDef = OperationDefinitionFactory.addJCCIndexToStdTable(dbSchemaName,
                    opts.getTableName().getTable(),
                    opts.getJChemPropertyTable().getTable(),
                    opts.getJchemTableType(),
                    opts.getNumberOfInts(),
                    opts.getNumberOfOnes(),
                    opts.getNumberOfEdges(),
                    opts.isAbsoluteStereo(),
                    opts.isDuplicateFiltering(),
                    opts.isTautomerDuplicateChecking(),
                    opts.getStandardizerConfig(),
                    opts.getIndexName(),
                    opts.getStructureColumnName(),
                    createTableOpDefID
                    );



        // The index operation depends on the create-table step; the entity, ID field and special
        // fields below all refer to the index operation's ID.
        ops.add(createIndexOpDef);


        //add the Entity
        String etyID = Utils.createGuid();
        // Both GUIDs are made up front because the entity operation names its ID field before the
        // promote-field operation that defines it.
        String idFldID = Utils.createGuid();
        OperationDefinition createEntityOpDef = OperationDefinitionFactory.addEntity(getSchemaImpl().getId(),
                    etyID,
                    createIndexOpDef.getID(),
                    createSequenceOpDef == null ? null : createSequenceOpDef.getID(),
                    pkColumnName,
                    idFldID,
                    getType(),
                    opts.getNewDFItemName(),
                    opts.getDescription(),
                    props);

        // The entity operation is chained after the index and, when one was added, the sequence.
        ops.add(createEntityOpDef);

            // added ID field
        OperationDefinition idFieldOpDef = OperationDefinitionFactory.promoteField(getSchemaImpl().getId(),
                etyID,
                idFldID,
                Collections.singletonList(pkColumnName),
                Collections.singletonList(Types.INTEGER),
                Collections.singletonList(null),
                null,
                createIndexOpDef.getID(),
                pkColumnName,
                "IJC_Default_Implementation_v1_DBStandardField#IJC_Default_Implementation_v1_DBIntegerImpl",
                0,
                AbstractFieldInfo.Required.AUTO,
                Collections.singletonList(false),
                null);

            // The ID column is promoted to an integer field with required mode AUTO, chained after
            // the index operation and bound to the entity GUID.
            ops.add(idFieldOpDef);


                // add special fields
        JChemEntityUtils.addJChemSpecialFields(getSchemaImpl(), ops, etyID, opts.getJchemTableType(), 1, structColName, createIndexOpDef.getID(), null);


    // The returned ID is the entity GUID generated above; the special fields were added with the
    // structure column name from the options.
    return etyID;
    }


}
