package com.im.df.api.dml;

/**
 * Receives the ids a running query finds, before the query ends.
 */
public interface EarlyResultsConsumer {

    /**
     * Gets each id as it is found, while the query still runs.
     */
    void addNewResult(Comparable<?> id);
}
