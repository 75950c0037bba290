package com.chemaxon.dif.query.impl;

import com.chemaxon.dif.query.api.QueryDefinition;
import com.chemaxon.dif.query.api.QueryDefinitionBuilder;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFFields;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.SortDirective;

/**
 * Builds a {@link QueryDefinitionImpl}; a missing expression means all data, a missing sort none.
 */
public final class QueryDefinitionBuilderImpl implements QueryDefinitionBuilder {

    /**
     * Applies to every query, whatever its expected size.
     */
    private static final int FETCH_SIZE = 500;

    private final DBDatabaseInfo dbInfo;
    /**
     * Stays null unless set. A result field must then be set, because the default result field is
     * read from the tree.
     */
    private DFDataTree dataTree;
    private DFField resultField;
    /**
     * These defaults and the setters' null handling ensure build() never passes a null expression
     * or sort.
     */
    private DFTermExpression expression = DFTermExpression.ALL_DATA;
    private SortDirective sort = SortDirective.EMPTY;
    /**
     * Unlike sort and expression, setEnvironment stores null as given.
     */
    private DFEnvironmentRO env = DFEnvironmentRO.DEV_NULL;

    public QueryDefinitionBuilderImpl(DBDatabaseInfo dbInfo) {
        this.dbInfo = dbInfo;
    }

    @Override
    public void setDataTree(DFDataTree dataTree) {
        this.dataTree = dataTree;
    }

    @Override
    public void setSort(SortDirective sort) {
        this.sort = sort == null ? SortDirective.EMPTY : sort;
    }

    @Override
    public void setResultField(DFField field) {
        this.resultField = field;
    }

    @Override
    public void setExpression(DFTermExpression expression) {
        this.expression = expression == null ? DFTermExpression.ALL_DATA : expression;
    }

    @Override
    public void setEnvironment(DFEnvironmentRO env) {
        this.env = env;
    }

    @Override
    public QueryDefinition build() {
        // The definition keeps the same object references the builder holds.
        return new QueryDefinitionImpl(dbInfo, dataTree, resultField, expression, sort, env);
    }

    @Override
    public int getPreferredFetchSize() {
        return FETCH_SIZE;
    }

    /**
     * The rows are read from the table of the result field only, so only a field that is not the
     * id can give a value twice.
     */
    @Override
    public boolean isIdsPossiblyDuplicated() {
        // With no result field set, the root's id field is used, which gives each value once.
        return resultField != null && !DFFields.isID(resultField);
    }
}
