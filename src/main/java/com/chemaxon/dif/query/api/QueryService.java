package com.chemaxon.dif.query.api;

/**
 * Runs queries against the data of a schema. Its find method joins with the query engine, which
 * brings the query definitions.
 */
public interface QueryService {
}
