package com.chemaxon.dif.query.api;

import com.im.commons.progress.DFFeedback;
import com.im.df.api.dml.EarlyResultsConsumer;
import java.util.List;

/**
 * Runs queries against the data of a schema.
 */
public interface QueryService {

    /**
     * @param fetchSize the number of rows fetched at once
     * @param timeoutSec the query timeout in seconds
     * @param consumer is given the ids found while the query runs; may be null
     * @return the ids found
     */
    List<?> find(QueryDefinition def, int fetchSize, int timeoutSec, EarlyResultsConsumer consumer, DFFeedback feedback);
}
