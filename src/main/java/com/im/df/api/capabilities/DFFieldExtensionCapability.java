package com.im.df.api.capabilities;

import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFTermExpression;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A field whose values an extension computes (outside the database) from other fields.
 */
public interface DFFieldExtensionCapability extends DFCapability {

    /**
     * @return the fields whose values the extension reads
     */
    Set<DFField> fieldDependencies();

    /**
     * @param rowData the values of the dependencies for each row id
     * @param query the query the rows were found by (for query dependent values)
     * @return the value for each row id
     */
    Map<Comparable<?>, Object> retrieveValues(List<Comparable<?>> rowIds,
            Map<Comparable<?>, Map<String, Object>> rowData, DFTermExpression query);

    /**
     * @return true if the values depend on the last query
     */
    boolean isQueryDependent();

    /**
     * True if the extension keeps the values it computed; for a query dependent field, clearQuery
     * drops the values kept for the last query.
     */
    boolean hasValueCache();

    /**
     * Forgets the last query and the values computed for it.
     */
    void clearQuery();
}
