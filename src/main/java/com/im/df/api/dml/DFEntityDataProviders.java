package com.im.df.api.dml;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFSchemas;

/**
 * Helpers to reach the data provider of an entity.
 */
public final class DFEntityDataProviders {

    private DFEntityDataProviders() {
    }

    /**
     * @return the data provider of the entity, from the data provider of its schema
     */
    public static DFEntityDataProvider find(DFEntity entity) {
        // Goes through the schema of the entity. It works only when DFSchemas.find can reach that
        // schema, which holds for every entity.
        return DFSchemas.find(entity).getDataProvider().getEntityDataProvider(entity);
    }

    /**
     * @return the data provider of the entity of the vertex state
     */
    public static DFEntityDataProvider find(DFResultSet.VertexState vertexState) {
        // The vertex's entity decides the provider, so states of vertices on the same entity share
        // one provider.
        return find(vertexState.getVertex().getEntity());
    }
}
