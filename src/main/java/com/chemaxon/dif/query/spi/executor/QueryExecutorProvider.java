package com.chemaxon.dif.query.spi.executor;

/**
 * Makes the executor of the query definitions it knows. Found in the default Lookup.
 */
public interface QueryExecutorProvider {

    /**
     * @return an executor initialized with the context, or null when the definition is not known
     */
    QueryExecutor getExecutor(ExecutorContext context);
}
