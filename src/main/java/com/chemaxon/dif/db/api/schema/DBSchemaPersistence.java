package com.chemaxon.dif.db.api.schema;

/**
 * The bean (named "dbSchemaPersistence" in the context of a schema) that the schema is given when
 * it is initialized. It carries nothing the schema uses yet.
 */
public class DBSchemaPersistence {
}
