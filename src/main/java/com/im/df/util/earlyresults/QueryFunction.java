package com.im.df.util.earlyresults;

import com.im.df.api.dml.EarlyResultsConsumer;

import java.util.List;

/**
 * A function object for searches or similar queries with early results
 * optimisation.
 *
 * @param <R> result type
 */
public interface QueryFunction<R> {

    /**
     * Actually execute the query, specifying the function to be used.
     *
     * @param earlyResultsConsumer early results function
     * @return search results
     */
    List<? extends R> executeQuery(EarlyResultsConsumer earlyResultsConsumer);

}
