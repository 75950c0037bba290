package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFUpdateInfo;
import com.im.df.api.support.SortDirective;
import java.util.List;

/**
 * The access to the data of a schema: data providers of entities, relationships and data trees,
 * result sets and queries.
 */
public interface DFSchemaDataProvider {

    DFSchema getSchema();

    /**
     * The provider of the rows of one entity of this schema.
     */
    DFEntityDataProvider getEntityDataProvider(DFEntity entity);

    /**
     * The provider of the rows of a data tree of this schema.
     */
    DFDataTreeDataProvider getDataTreeDataProvider(DFDataTree dataTree);

    /**
     * @return the provider of the related rows walked in the direction
     */
    DFRelationDataProvider getRelationshipDataProvider(DFRelationship.Direction relationshipDir);

    /**
     * Whether the data tree has a default result set. getDefaultResultSet gives that result set or
     * starts a new one.
     */
    boolean hasDefaultResultSet(DFDataTree dataTree);

    /**
     * @param showAll whether a new result set starts with all rows
     */
    DFResultSet getDefaultResultSet(DFDataTree dataTree, boolean showAll, DFEnvironmentRO env);

    /**
     * @return the ids of the root entity the query finds over the data tree
     */
    List<? extends Comparable<?>> queryForIds(DFDataTree dataTree, DFTermExpression query, SortDirective sort,
            EarlyResultsConsumer consumer, DFEnvironmentRO env);

    /**
     * @param dataTree the data tree the query runs in, may be null
     * @param consumer receives the ids as they are found, may be null
     * @return the ids of the entity the query finds
     */
    List<? extends Comparable<?>> queryForIds(DFEntity entity, DFDataTree dataTree, DFTermExpression query,
            SortDirective sort, EarlyResultsConsumer consumer, DFEnvironmentRO env);

    /**
     * @return the distinct values of the field
     */
    List<?> queryForAllDistinctValues(DFField field, SortDirective sort, DFEnvironmentRO env);

    /**
     * Inserts the rows of the insertion set in the order their relationships need.
     *
     * @return the update info of the first row of the description, or null
     */
    DFUpdateInfo insert(DFInsertDescription data, DFEnvironmentRO env);

    /**
     * Deletes the rows that the description names.
     */
    void deleteData(DFDeleteDescription desc, DFEnvironmentRO env);
}
