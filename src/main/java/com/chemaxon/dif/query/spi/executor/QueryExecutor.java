package com.chemaxon.dif.query.spi.executor;

import java.util.List;

/**
 * Runs one non-SQL query definition once.
 */
public interface QueryExecutor<T> {

    /**
     * Receives the context before run; getContext returns it.
     */
    void initContext(ExecutorContext context);

    ExecutorContext getContext();

    List<? extends T> run();
}
