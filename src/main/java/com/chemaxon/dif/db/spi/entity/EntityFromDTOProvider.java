package com.chemaxon.dif.db.spi.entity;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.db.ddl.tablesets.TableSetInfo;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;

/**
 * Builds the entity of a stored entity definition; registered in the default lookup.
 */
public interface EntityFromDTOProvider {

    /**
     * @param tables the table set of the entity, may be null
     * @return the entity, or null when the provider does not handle the implementation type
     */
    DBEntityAbstractImpl createEntity(DBSchemaImpl schema, AbstractEntityInfo entityXml, TableSetInfo tables,
            DFEnvironmentRW env);
}
