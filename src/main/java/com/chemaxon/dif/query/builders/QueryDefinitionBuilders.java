package com.chemaxon.dif.query.builders;

import com.chemaxon.dif.query.api.QueryDefinitionBuilder;
import com.chemaxon.dif.query.impl.QueryDefinitionBuilderImpl;
import com.im.commons.db.ddl.DBDatabaseInfo;

/**
 * Makes query definition builders.
 */
public final class QueryDefinitionBuilders {

    private QueryDefinitionBuilders() {
    }

    /**
     * @param dbInfo the database the query runs on (its SQL dialect)
     */
    public static QueryDefinitionBuilder create(DBDatabaseInfo dbInfo) {
        // Each call gives a new builder with state of its own; use one per query.
        return new QueryDefinitionBuilderImpl(dbInfo);
    }
}
