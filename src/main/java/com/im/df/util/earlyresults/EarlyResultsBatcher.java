package com.im.df.util.earlyresults;

import java.util.List;

/**
 * Helper class to use early results with batched-update.
 *
 * Example usage:
 * <pre>
 * {@code
 * EarlyResultsBatcher.runQuery(new QueryFunction<DFDataItem>() {
 *     public List<DFDataItem> executeQuery(EarlyResultsConsumer consumer) {
 *         return input.searchImplicitConjunctions(consumer);
 *     }
 * },
 * new IdsListener() {
 *     public void idsFound(List<? extends Comparable<?>> ids) {
 *         updateUIWithResults(ids);
 *     }
 * },
 * 1000);
 * }
 * </pre>
 *
 */
public final class EarlyResultsBatcher {

    /**
     * Execute a query with early results update.
     *
     * Early results are supplied in batch format to the consumer at
     * a certain interval.
     *
     * @param <R> result type
     * @param query query to execute
     * @param consumer receiver for the batched ids
     * @param period period to supply the collected ids
     * @return results of the query
     */
    public static <R> List<? extends R> runQuery(final QueryFunction<R> query,
            final IdsListener consumer,
            final long period) {
        // The adapter is started before the query runs and closed in finally, so the timer thread
        // stops and the last batch is delivered even when the query throws.
        BatchedEarlyResultsAdapter batchedConsumer = new BatchedEarlyResultsAdapter(period, consumer);
        batchedConsumer.init();
        try {
            return query.executeQuery(batchedConsumer);
        } finally {
            batchedConsumer.close();
        }
    }

    private EarlyResultsBatcher() {
    }
}
