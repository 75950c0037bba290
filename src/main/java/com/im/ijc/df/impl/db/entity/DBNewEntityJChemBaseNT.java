/*
 * New-entity type for a JChem base table. It advertises the JChem base capability alongside the
 * inherited ones and creates its options object. From those options it produces the operations
 * that create the table, the entity with its ID field, and the JChem special fields. After those
 * operations run, createEntity turns the resulting entity DTO into a JChem base entity
 * implementation.
 */
package com.im.ijc.df.impl.db.entity;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.JChemBaseEntityCapability;
import com.im.df.impl.db.entity.DBEntityJChemBaseImpl;
import com.im.df.impl.db.entity.JChemEntityUtils;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.JChemCols;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

public class DBNewEntityJChemBaseNT extends DBNewEntityAbstractJChemBaseNT<DBNewEntityJChemBaseNTO> {

    public DBNewEntityJChemBaseNT(final DBEntitiesContainer dBEntitiesContainer) {
        super(dBEntitiesContainer);
    }

    @Override
    public List<Class> getCapabilityTypes() {
        // The inherited list is copied before adding, so the list returned by the superclass is
        // not changed.
        final List<Class> list = new ArrayList<Class>(super.getCapabilityTypes());
        list.add(JChemBaseEntityCapability.class);
        return list;
    }

    public String getName() {
        return NbBundle.getMessage(DBNewEntityJChemBaseNT.class, "NAME_newJChemBaseEnt");
    }

    protected DBEntityAbstractImpl createEntity(final AbstractEntityInfo dto, final DFEnvironmentRW env) {
        return DBEntityJChemBaseImpl.createInstance(getContainer().getSchemaImpl(), (EntityInfo) dto, null, env);
    }

    @Override
    public String getType() {
        return "IJC_Default_Implementation_v1_DBEntityJChemBase";
    }

    @Override
    protected DBNewEntityJChemBaseNTO createOptions() {
        return new DBNewEntityJChemBaseNTO(getContainer());
    }

    protected String createOperations(final List<OperationDefinition> ops) {
        final DBNewEntityJChemBaseNTO opts = getOptions();
        final int tableType = opts.getJchemTableType();

        // The table operation must come first because the entity and field operations refer to its
        // ID.
        final String createTableOpDefID = addJChemBaseTableOperationDefinition(ops);

        ////////////////////////////////////////////////////////////////////////////////
        //Create the entity and the fields required for standard functionality:       //
        ////////////////////////////////////////////////////////////////////////////////

        final String etyID = addJChemBaseEntityOperations(ops, createTableOpDefID);
        // Adds the JChem special fields for the new entity, tied to the table type read from the
        // options and to the lowercase cd_structure column of the table being created.
        JChemEntityUtils.addJChemSpecialFields(getSchemaImpl(), ops, etyID, tableType, 0, JChemCols.CD_STRUCTURE.lowerCase(), createTableOpDefID, null);
        return etyID;
    }
}
