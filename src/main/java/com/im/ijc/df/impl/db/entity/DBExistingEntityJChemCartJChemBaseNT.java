/*
 * Entity handler for promoting an existing JChem cartridge table of the JChem Base kind, with its
 * own type string, "cart/jcb" table manager type, capability and entity implementation. Its
 * createOperations follows the JChem Base handler. The shared helper adds the entity and ID field,
 * then the JChem structure fields are added under the returned entity GUID.
 */
package com.im.ijc.df.impl.db.entity;

import com.chemaxon.dif.db.api.entity.DBEntitiesContainer;
import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.JChemCartridgeJChemBaseCapability;
import com.im.df.impl.db.entity.DBEntityJChemCartJChemBaseImpl;
import com.im.df.impl.db.entity.JChemEntityUtils;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.JChemCols;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;

import java.util.List;

import org.openide.util.NbBundle;

public class DBExistingEntityJChemCartJChemBaseNT extends DBExistingEntityAbstractJChemNT<DBExistingEntityJChemCartJChemBaseNTO> {

    public DBExistingEntityJChemCartJChemBaseNT(DBEntitiesContainer parentContainer) {
        super(parentContainer);
    }

    @Override
    public String getType() {
        return "IJC_Default_Implementation_v1_DBEntityJChemCartJChemBase";
    }

    protected String getTableManagerTableType() {
        return "cart/jcb";
    }

    public String getName() {
        return NbBundle.getMessage(DBExistingEntityJChemCartJChemBaseNT.class, "NAME_existJChemCartJChemBaseTable");
    }

    @Override
    protected DBExistingEntityJChemCartJChemBaseNTO createOptions() {
        DBExistingEntityJChemCartJChemBaseNTO nto = new DBExistingEntityJChemCartJChemBaseNTO(getContainer(),
                NbBundle.getMessage(DBExistingEntityJChemCartJChemBaseNT.class, "NAME_defaultStructureEntity"));
        nto.init();
        return nto;
    }

    @Override
    public List<Class> getCapabilityTypes() {
        // Adds the cartridge capability to the superclass list in place, so that list must be
        // modifiable.
        List<Class> base = super.getCapabilityTypes();
        base.add(JChemCartridgeJChemBaseCapability.class);
        return base;
    }

    protected DBEntityAbstractImpl createEntity(AbstractEntityInfo dto, DFEnvironmentRW env) {
        // Only EntityInfo DTOs are accepted; the cast fails for other kinds.
        return DBEntityJChemCartJChemBaseImpl.createInstance(getContainer().getSchemaImpl(), (EntityInfo) dto, null, env);
    }

    protected String createOperations(List<OperationDefinition> ops) {
        DBExistingEntityJChemCartJChemBaseNTO opts = getOptions();
        String etyID = this.addJChemBaseEntityOperations(ops);
        // The table type is 0 when the options hold no table set info; the lower-case CD_STRUCTURE
        // column is used as in the JChem Base handler.
        JChemEntityUtils.addJChemSpecialFields(getSchemaImpl(), ops, etyID, opts.getJChemTableType(), 0,
                JChemCols.CD_STRUCTURE.lowerCase(), null, getTableSetInfo());
        return etyID;
    }

}
