package com.chemaxon.dif.query.spi.executor;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

/**
 * Gives an executor the ids its query is restricted to.
 */
public final class FilterQueryResolvers {

    private FilterQueryResolvers() {
    }

    /**
     * @return the ids found by the SQL part of the query, absent when there is none
     */
    public static Optional<ImmutableList<Comparable<?>>> resolveFilterQuery(ExecutorContext context) {
        // Passes the context's ids on unchanged. Absent means the executor starts from all rows.
        return context.getPreFilteredIds();
    }
}
