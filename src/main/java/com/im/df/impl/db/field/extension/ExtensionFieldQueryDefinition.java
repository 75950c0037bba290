/*
 * Carries a query on an extension field that has its own matcher. The translator builds it from
 * the field and the handler's matcher, and the query executor reads both back through
 * package-private getters. An optional filter query starts null and can be attached through its
 * setter.
 */
package com.im.df.impl.db.field.extension;

import com.chemaxon.dif.query.api.NonSqlQueryDefinition;
import com.chemaxon.dif.query.api.SQLParamQueryDefinition;
import com.chemaxon.dif.query.spi.ExtensionFieldMatcher;

public class ExtensionFieldQueryDefinition extends NonSqlQueryDefinition {
    private SQLParamQueryDefinition filterQuery;
    
    private final ExtensionField field;
    private final ExtensionFieldMatcher matcher;

    public ExtensionFieldQueryDefinition(ExtensionField field, ExtensionFieldMatcher matcher) {
        this.field = field;
        this.matcher = matcher;
    }

    public SQLParamQueryDefinition getFilterQuery() {
        return filterQuery;
    }
    
    public void setFilterQuery(SQLParamQueryDefinition filterQuery) {
        this.filterQuery = filterQuery;
    }

    ExtensionField getField() {
        return field;
    }

    ExtensionFieldMatcher getMatcher() {
        return matcher;
    }
}
