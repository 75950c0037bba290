/*
 * Holds, unchanged, the values a QueryDefinitionBuilderImpl collected, for QueryServiceImpl to
 * read. Every getter but one returns a field as it was set. getResultField falls back to the id
 * field of the data tree's root entity when no result field was given.
 */
package com.chemaxon.dif.query.impl;

import com.chemaxon.dif.query.api.QueryDefinition;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.support.SortDirective;

/**
 * The query a {@link QueryDefinitionBuilderImpl} built, run by {@link QueryServiceImpl}.
 */
public final class QueryDefinitionImpl implements QueryDefinition {

    private final DBDatabaseInfo dbInfo;
    private final DFDataTree dataTree;
    private final DFField resultField;
    private final DFTermExpression expression;
    private final SortDirective sort;
    private final DFEnvironmentRO env;

    /**
     * Package-private, so only this package builds one. The builder has already replaced a null
     * expression or sort with ALL_DATA or EMPTY, but dataTree and resultField may be null.
     */
    QueryDefinitionImpl(DBDatabaseInfo dbInfo, DFDataTree dataTree, DFField resultField,
            DFTermExpression expression, SortDirective sort, DFEnvironmentRO env) {
        this.dbInfo = dbInfo;
        this.dataTree = dataTree;
        this.resultField = resultField;
        this.expression = expression;
        this.sort = sort;
        this.env = env;
    }

    public DBDatabaseInfo getDbInfo() {
        return dbInfo;
    }

    public DFDataTree getDataTree() {
        return dataTree;
    }

    /**
     * @return the field whose values are found: the one set, else the id field of the root of the data tree
     */
    public DFField getResultField() {
        // With no result field set, the data tree must be non-null, or this dereference fails.
        return resultField != null ? resultField : dataTree.getRootVertex().getEntity().getIdField();
    }

    public DFTermExpression getExpression() {
        return expression;
    }

    public SortDirective getSort() {
        return sort;
    }

    public DFEnvironmentRO getEnvironment() {
        return env;
    }

    @Override
    public String toString() {
        // Calls getResultField rather than reading the field, so it shows the fallback id field
        // and carries the same data-tree precondition.
        return "Query[" + getResultField() + " where " + expression + " sort " + sort + "]";
    }
}
