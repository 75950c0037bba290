package com.im.df.api.friend.data.filter;

import com.im.df.api.ddl.DFEntity;
import com.im.df.api.dml.DFTermExpression;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The filters of the child rows of a result set, by entity.
 */
public final class ResultsFilter {

    /**
     * ConcurrentHashMap lets threads read and set filters without a lock. It rejects null keys, so
     * a null entity throws.
     */
    private final Map<DFEntity, VertexResultsFilter> filters = new ConcurrentHashMap<DFEntity, VertexResultsFilter>();

    /**
     * @return the filter of the rows of the entity, or null
     */
    public VertexResultsFilter getFilterForEntity(DFEntity entity) {
        return filters.get(entity);
    }

    /**
     * @param expression the expression the rows of the entity must match, null to remove the filter
     */
    public void setFilterForEntity(DFEntity entity, DFTermExpression expression) {
        if (expression == null) {
            filters.remove(entity);
        } else {
            // Setting a filter replaces any earlier filter of the entity.
            filters.put(entity, new VertexResultsFilter(expression));
        }
    }
}
