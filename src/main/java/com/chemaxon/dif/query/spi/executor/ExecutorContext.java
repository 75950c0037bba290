package com.chemaxon.dif.query.spi.executor;

import com.chemaxon.dif.query.api.QueryDefinition;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.im.commons.progress.DFFeedback;
import com.im.df.api.dml.EarlyResultsConsumer;

/**
 * What a {@link QueryExecutor} runs: the query definition, the ids the rest of the query found,
 * the feedback and the consumer of early results.
 */
public interface ExecutorContext {

    /**
     * The definition to evaluate. When getPreFilteredIds is present, its ids narrow the rows the
     * executor starts from.
     */
    QueryDefinition getQueryDefinition();

    /**
     * @return the ids the SQL part of the query found, absent when the executor starts from all rows
     */
    Optional<ImmutableList<Comparable<?>>> getPreFilteredIds();

    DFFeedback getFeedback();

    /**
     * @return the consumer of early results, or null
     */
    EarlyResultsConsumer getEarlyResultsConsumer();
}
