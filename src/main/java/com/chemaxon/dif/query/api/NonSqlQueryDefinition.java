package com.chemaxon.dif.query.api;

/**
 * A condition the database cannot evaluate; it is evaluated in memory over the ids the SQL part of
 * the query found.
 */
public abstract class NonSqlQueryDefinition implements QueryDefinition {
}
