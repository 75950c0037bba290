package com.chemaxon.dif.db.api.relationship;

import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFRelationship;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;

/**
 * Rebuilds relationships from their stored definitions. Providers are found in the default Lookup;
 * the first one returning a relationship wins.
 */
public interface RelationshipFromDTOProvider {

    /**
     * @return the relationship, or null when the provider does not handle the definition
     */
    DFRelationship create(DBSchemaImpl schema, RelationshipInfo relXml, DFEnvironmentRW env);
}
