package com.im.df.api.ddl;

import com.im.df.api.DFSchemaProvider;
import com.im.df.api.dml.DFSchemaDataProvider;

/**
 * A schema: the root item holding entities, relationships, data trees and the rest.
 */
public interface DFSchema extends DFItem {

    /**
     * The items held here are the ones findItemById searches, together with the rest of the
     * schema.
     */
    DFContainer<DFEntity> getEntities();

    DFContainer<DFRelationship> getRelationships();

    DFContainer<DFDataTree> getDataTrees();

    /**
     * @return the access to the data of the entities
     */
    DFSchemaDataProvider getDataProvider();

    /**
     * Used beside getDataProvider; this one serves the schema structure, not the rows.
     */
    DFSchemaProvider getSchemaProvider();

    /**
     * @return a handle that keeps pointing to this item
     */
    Handle<DFSchema> getHandle();

    /**
     * @return the item of the id and class anywhere in the schema, or null
     */
    <T extends DFItem> T findItemById(String id, Class<T> cls);
}
