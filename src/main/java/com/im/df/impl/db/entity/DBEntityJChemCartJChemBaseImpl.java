/*
 * Represents an entity whose structures live in a JChem Base table served through the JChem
 * cartridge, created only through createInstance, which builds the instance and then adjusts
 * property editing. Apart from the "cart/jcb" table-manager type, its type string and its tooltip
 * label, it generates values like the plain JChem Base entity. It also exposes the cartridge index
 * name read from its table set info.
 */
package com.im.df.impl.db.entity;

import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.ijc.db.dao.data.generators.DFValueGenerator;
import com.chemaxon.ijc.db.dao.data.generators.JChemBaseValueGenerator;
import com.im.commons.db.ddl.tablesets.JChemCartridgeAbstractTableSetInfo;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.InfoCapability;
import com.im.df.api.capabilities.JChemCartridgeJChemBaseCapability;
import com.im.ijcs.api.ddl.dto.EntityInfo;

import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Implementation of a JChem cartridge entity backed by a JChem Base table.
 */
public class DBEntityJChemCartJChemBaseImpl extends DBEntityAbstractJChemBaseImpl
        implements JChemCartridgeJChemBaseCapability, InfoCapability {

    private static final Logger LOG = Logger.getLogger(DBEntityJChemCartJChemBaseImpl.class.getName());

    private static final String ENTITY_TYPE = "IJC_Default_Implementation_v1_DBEntityJChemCartJChemBase";

    private DBEntityJChemCartJChemBaseImpl(final DBSchemaImpl schema, EntityInfo dto,
            TableSetInfo tsi, DFEnvironmentRW env) {
        super(schema, dto, tsi, env);
    }

    @Override
    protected String getTableManagerTableType() {
        // Table type code passed to the table manager for cartridge-served JChem Base tables.
        return "cart/jcb";
    }

    public static DBEntityJChemCartJChemBaseImpl createInstance(DBSchemaImpl schema,
            EntityInfo dto, TableSetInfo tsi, DFEnvironmentRW env) {
        LOG.fine("Creating new JChemBase entity");
        DBEntityJChemCartJChemBaseImpl inst = new DBEntityJChemCartJChemBaseImpl(schema, dto, tsi, env);
        // Called after construction rather than from the constructor, so the call runs against a
        // finished object.
        inst.fixPropertyEditing(env);
        return inst;
    }

    @Override
    protected DFValueGenerator createDefaultValueGenerator() {
        return new JChemBaseValueGenerator();
    }

    @Override
    public String getType() {
        return ENTITY_TYPE;
    }

    @Override
    public DFValueGenerator.Factory[] getValueGeneratorFactories() {
        // Same "JChemBase" generator factory as the plain JChem Base entity, in a new array on
        // each call.
        return new DFValueGenerator.Factory[]{getSchemaImpl().getValueGeneratorFactory("JChemBase")};
    }

    @Override
    public String getTooltip() {
        String tableType = NbBundle.getMessage(DBEntityJChemBaseImpl.class, "NAME_EntityTypeCartJChem");
        return TooltipUtils.getEntityTooltip(this.getName(), tableType, this.getTableName());
    }

    @Override
    public String getCartridgeIndexName() {
        // Only cartridge table set infos carry an index name; for any other table set info,
        // including null, the method returns null rather than throwing.
        if (getTableSetInfo() instanceof JChemCartridgeAbstractTableSetInfo) {
            return ((JChemCartridgeAbstractTableSetInfo) getTableSetInfo()).getIndexName();
        }
        return null;
    }
}
