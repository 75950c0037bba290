package com.chemaxon.dif.query.api;

import java.util.List;

/**
 * An SQL select with its parameter values, in the order of the '?' in the text.
 */
public class SQLParamQueryDefinition implements QueryDefinition {

    private final String sql;
    /**
     * params.get(0) binds the first '?', params.get(1) the second, and so on. The list is kept as
     * given, not copied.
     */
    private final List<Object> params;

    public SQLParamQueryDefinition(String sql, List<Object> params) {
        this.sql = sql;
        this.params = params;
    }

    public String getSql() {
        return sql;
    }

    public List<Object> getParams() {
        return params;
    }

    @Override
    public String toString() {
        // Gives the text and the values together, for logs and messages.
        return sql + " " + params;
    }
}
