package com.im.df.api.friend.data.filter;

import com.im.df.api.dml.DFTermExpression;

/**
 * A filter of the child rows of one entity of a result set.
 */
public final class VertexResultsFilter {

    private final DFTermExpression filterExpression;

    public VertexResultsFilter(DFTermExpression filterExpression) {
        // ResultsFilter removes a filter instead of storing a null expression, so filters made
        // there always have an expression.
        this.filterExpression = filterExpression;
    }

    /**
     * @return the expression the child rows must match
     */
    public DFTermExpression getFilterExpression() {
        return filterExpression;
    }
}
