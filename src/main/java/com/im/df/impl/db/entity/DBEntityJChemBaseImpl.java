/*
 * Represents an entity stored in a plain JChem Base table, built only through createInstance,
 * which constructs it and then adjusts property editing. It reports the "jcb" table type to the
 * table manager, uses a JChemBaseValueGenerator by default, and offers only the schema's
 * "JChemBase" generator factory.
 */
package com.im.df.impl.db.entity;

import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.ijc.db.dao.data.generators.DFValueGenerator;
import com.chemaxon.ijc.db.dao.data.generators.JChemBaseValueGenerator;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.InfoCapability;
import com.im.ijcs.api.ddl.dto.EntityInfo;

import java.util.logging.Logger;

import org.openide.util.NbBundle;

public final class DBEntityJChemBaseImpl extends DBEntityAbstractJChemBaseImpl implements InfoCapability {

    private static final Logger LOG = Logger.getLogger(DBEntityJChemBaseImpl.class.getName());

    private static final String ENTITY_TYPE = "IJC_Default_Implementation_v1_DBEntityJChemBase";

    private DBEntityJChemBaseImpl(final DBSchemaImpl schema, EntityInfo dto,
            TableSetInfo tsi, DFEnvironmentRW env) {
        super(schema, dto, tsi, env);
    }

    @Override
    protected String getTableManagerTableType() {
        // Table type code handed to the table manager; the cartridge variants in this package
        // return "cart/jcb" and "cart/std" instead.
        return "jcb";
    }

    public static DBEntityJChemBaseImpl createInstance(DBSchemaImpl schema,
            EntityInfo dto, TableSetInfo tsi, DFEnvironmentRW env) {
        LOG.fine("Creating new JChemBase entity");
        DBEntityJChemBaseImpl inst = new DBEntityJChemBaseImpl(schema, dto, tsi, env);
        // Runs after the constructor has finished, so any override of fixPropertyEditing sees a
        // fully built instance.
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
        // A new one-element array on each call, holding the factory the schema returns for the
        // "JChemBase" key.
        return new DFValueGenerator.Factory[]{getSchemaImpl().getValueGeneratorFactory("JChemBase")};
    }

    @Override
    public String getTooltip() {
        // NbBundle resolves the key in the bundle of DBEntityJChemBaseImpl's package, which is
        // this same package.
        String tableType = NbBundle.getMessage(DBEntityJChemBaseImpl.class, "NAME_EntityTypeJChem");
        return TooltipUtils.getEntityTooltip(this.getName(), tableType, this.getTableName());
    }
}
