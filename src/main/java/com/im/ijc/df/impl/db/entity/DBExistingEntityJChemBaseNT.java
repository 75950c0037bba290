/*
 * Entity handler for promoting an existing JChem Base table, identified by its type string and the
 * "jcb" table manager type. createOptions yields initialised options, and createEntity wraps the
 * stored entity DTO. createOperations delegates the entity and ID field to the shared base helper
 * before adding the JChem structure fields.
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

import java.util.List;

import org.openide.util.NbBundle;

public class DBExistingEntityJChemBaseNT extends DBExistingEntityAbstractJChemNT<DBExistingEntityJChemBaseNTO> {

    public DBExistingEntityJChemBaseNT(DBEntitiesContainer parentContainer) {
        super(parentContainer);
    }

    @Override
    public String getType() {
        return "IJC_Default_Implementation_v1_DBEntityJChemBase";
    }

    protected String getTableManagerTableType() {
        return "jcb";
    }

    public String getName() {
        return NbBundle.getMessage(DBExistingEntityJChemBaseNT.class, "NAME_existJChemBaseTable");
    }

    @Override
    protected DBExistingEntityJChemBaseNTO createOptions() {
        DBExistingEntityJChemBaseNTO nto = new DBExistingEntityJChemBaseNTO(getContainer(),
                NbBundle.getMessage(DBExistingEntityJChemBaseNT.class, "NAME_defaultStructureEntity"));
        nto.init();
        return nto;
    }

    @Override
    public List<Class> getCapabilityTypes() {
        // Extends the list from the superclass in place, so that list must be modifiable.
        List<Class> base = super.getCapabilityTypes();
        base.add(JChemBaseEntityCapability.class);
        return base;
    }

    protected DBEntityAbstractImpl createEntity(AbstractEntityInfo dto, DFEnvironmentRW env) {
        // The DTO must be an EntityInfo; any other AbstractEntityInfo fails the cast.
        return DBEntityJChemBaseImpl.createInstance(getContainer().getSchemaImpl(), (EntityInfo) dto, null, env);
    }

    protected String createOperations(List<OperationDefinition> ops) {
        DBExistingEntityJChemBaseNTO opts = getOptions();
        // Table type comes from the options' JChem table set info, or 0 when none is set.
        final int tableType = opts.getJChemTableType();
        String etyID = addJChemBaseEntityOperations(ops);
        // Structure fields go under the entity GUID just returned, using the lower-case
        // CD_STRUCTURE column and passing 0 where the cartridge standard handler passes 1.
        JChemEntityUtils.addJChemSpecialFields(getSchemaImpl(), ops, etyID, tableType, 0,
                JChemCols.CD_STRUCTURE.lowerCase(), null, getTableSetInfo());
        return etyID;
    }

}
