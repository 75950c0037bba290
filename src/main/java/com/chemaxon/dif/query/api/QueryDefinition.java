package com.chemaxon.dif.query.api;

/**
 * A query ready to run through the QueryService: what to find, where and in which order.
 */
public interface QueryDefinition {
}
