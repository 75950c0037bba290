package com.chemaxon.dif.query.api;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.SortDirective;

/**
 * Collects what a query finds (the values of a result field), where (a data tree), which rows (an
 * expression) and in which order, and builds the {@link QueryDefinition}.
 */
public interface QueryDefinitionBuilder {

    /**
     * @param dataTree the data tree the query runs in, may be null
     */
    void setDataTree(DFDataTree dataTree);

    /**
     * Sets the order in which the found values are returned.
     */
    void setSort(SortDirective sort);

    /**
     * @param field the field whose values are found, usually the id field of the entity
     */
    void setResultField(DFField field);

    /**
     * Sets the condition on the rows whose result field values are found.
     */
    void setExpression(DFTermExpression expression);

    /**
     * Sets the environment passed on to the built definition.
     */
    void setEnvironment(DFEnvironmentRO env);

    /**
     * Call after the setters: the definition takes the values set so far.
     */
    QueryDefinition build();

    /**
     * @return the JDBC fetch size suited to the query
     */
    int getPreferredFetchSize();

    /**
     * @return true when the query can find a value more than once (the result field is not an id
     * of the entity the rows are read from)
     */
    boolean isIdsPossiblyDuplicated();
}
