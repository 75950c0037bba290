/*
 * Defines a new-entity type that adds a JChem cartridge index to a JChemBase table and registers
 * the result as an entity. createOperations appends operation definitions to the caller's list in
 * dependency order. The JChemBase table operation comes first. Then comes a cartridge index
 * operation that names the table step by ID, then the entity operations chained after the index,
 * and last the special JChem fields tied to both. All settings are read back through getOptions
 * from the object that createOptions builds.
 */
package com.im.ijc.df.impl.db.entity;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.JChemCartridgeJChemBaseCapability;
import com.im.df.impl.db.entity.DBEntityJChemCartJChemBaseImpl;
import com.im.df.impl.db.entity.JChemEntityUtils;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.JChemCols;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;

public class DBNewEntityJChemCartJChemBaseNT extends DBNewEntityAbstractJChemBaseNT<DBNewEntityJChemCartBaseNTO> {

    public DBNewEntityJChemCartJChemBaseNT(DBEntitiesContainer  dBEntitiesContainer) {
        super(dBEntitiesContainer);
    }

    @Override
    public List<Class> getCapabilityTypes() {
        // The added capability goes into a new list, not into the list the parent returned.
        List<Class> list = new ArrayList<Class>(super.getCapabilityTypes());
        list.add(JChemCartridgeJChemBaseCapability.class);
        return list;
    }


    public String getName() {
        return NbBundle.getMessage(DBNewEntityJChemCartJChemBaseNT.class, "NAME_newJChemCartJChemEnt");
    }

    protected DBEntityAbstractImpl createEntity(AbstractEntityInfo dto, DFEnvironmentRW env) {
        // The DTO is cast to EntityInfo, so any other AbstractEntityInfo type fails here with a
        // ClassCastException.
        return  DBEntityJChemCartJChemBaseImpl.createInstance(getContainer().getSchemaImpl(), (EntityInfo) dto, null, env);
    }

    @Override
    public String getType() {
        return "IJC_Default_Implementation_v1_DBEntityJChemCartJChemBase";
    }

    @Override
    protected DBNewEntityJChemCartBaseNTO createOptions() {
        return new DBNewEntityJChemCartBaseNTO(getContainer());
    }

    protected String createOperations(List<OperationDefinition> ops) {

        String createTableOpDefID = addJChemBaseTableOperationDefinition(ops);


        DBNewEntityJChemCartBaseNTO jopts = getOptions();
        String structureColName =  jopts.getStructureColumnName();

        String tableName = jopts.getTableName().getTable();
        String idxName = "IDX_"+tableName;

        // The index name is IDX_ plus the table name, cut to 22 characters; e.g. a 25-character
        // table name gives a 29-character name, which is trimmed to its first 22.
        if (idxName.length() > 22){
            idxName = idxName.substring(0,22);
        }

        Map<String,String> params = new LinkedHashMap<String,String>();
        params.put("JChemPropertiesTable", jopts.getJChemPropertyTable().toString());

        OperationDefinition addIndexOp = OperationDefinitionFactory.addJCCIndexToJCBTable(jopts.getSchemaName(),idxName,structureColName, createTableOpDefID,params);
        ops.add(addIndexOp);

        // Passing the index operation's ID chains the entity operations after the index step.
        String etyID = addJChemBaseEntityOperations(ops, addIndexOp.getID());

        // The special fields use the fixed CD_STRUCTURE column name in lower case, not the
        // structure column name from the options.
        JChemEntityUtils.addJChemSpecialFields(getSchemaImpl(), ops, etyID, jopts.getJchemTableType(), 0, JChemCols.CD_STRUCTURE.lowerCase(), addIndexOp.getID(), null);


        return etyID;
    }


}
