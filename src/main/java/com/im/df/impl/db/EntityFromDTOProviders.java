/*
 * Builds a database entity from an entity DTO by asking each EntityFromDTOProvider registered in
 * the default Lookup in turn. The first provider that returns a non-null entity wins, so lookup
 * order decides between providers that accept the same DTO.
 */
package com.im.df.impl.db;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.spi.entity.EntityFromDTOProvider;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Lookup;

/**
 * Utility class for {@link EntityFromDTOProvider}.
 */
final class EntityFromDTOProviders {

    private static final Logger LOG = Logger.getLogger(EntityFromDTOProviders.class.getName());

    private EntityFromDTOProviders() {
    }

    public static DBEntityAbstractImpl createEntity(DBSchemaImpl schema, AbstractEntityInfo entityXml, TableSetInfo tsi, final DFEnvironmentRW env) {
        for (final EntityFromDTOProvider provider : Lookup.getDefault().lookupAll(EntityFromDTOProvider.class)) {
            final DBEntityAbstractImpl entity = provider.createEntity(schema, entityXml, tsi, env);
            if(entity != null)
                return entity;
        }
        // No provider accepted the DTO; the warning names its implementation type, and callers
        // receive null.
        LOG.log(Level.WARNING, "No factory registered for entity type ''{0}''.", entityXml.getImplType());
        return null;
    }

}
