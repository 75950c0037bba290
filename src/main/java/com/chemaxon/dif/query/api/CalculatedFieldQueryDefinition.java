package com.chemaxon.dif.query.api;

import com.google.common.base.Optional;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.dml.EarlyResultsConsumer;
import java.util.List;

/**
 * A condition on a calculated field, evaluated in memory over the values of the field.
 */
public abstract class CalculatedFieldQueryDefinition extends NonSqlQueryDefinition {

    /**
     * Null until set.
     */
    private SQLParamQueryDefinition filterQuery;

    /**
     * @param preFilteredIds the ids to test, in the order kept in the result
     * @param erc receives each match as it is found
     * @return the ids whose value matches
     */
    public abstract List<? extends Comparable<?>> filterIds(List<? extends Comparable<?>> preFilteredIds,
            DFFeedback feedback, Optional<EarlyResultsConsumer> erc);

    /**
     * @return the ids of all rows of the entity whose value matches
     */
    public abstract List<? extends Comparable<?>> findIds(DFFeedback feedback, Optional<EarlyResultsConsumer> erc);

    /**
     * @return the SQL part of the query that gave the ids tested, or null
     */
    public SQLParamQueryDefinition getFilterQuery() {
        return filterQuery;
    }

    public void setFilterQuery(SQLParamQueryDefinition filterQuery) {
        this.filterQuery = filterQuery;
    }
}
