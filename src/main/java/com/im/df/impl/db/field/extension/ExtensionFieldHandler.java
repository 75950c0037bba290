/*
 * Defines the plug-in contract through which an extension field computes its values and takes part
 * in queries. Every method except getFieldClass has a default, so a minimal handler only states
 * its value class. The batch getValues defaults to a loop over the per-row getValue, so overriding
 * either one is enough. When a query uses an operator that the field lists as custom, the query
 * translator asks createFieldMatcher for a matcher and fails if it gets null.
 */
package com.im.df.impl.db.field.extension;

import com.chemaxon.dif.query.spi.ExtensionFieldMatcher;
import com.im.df.api.ddl.DFField;
import com.im.df.api.dml.DFOperator;
import com.im.df.api.dml.DFTermExpression;

import java.awt.Image;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ExtensionFieldHandler {
    
    /**
     * Receives the field and its configuration map; the default does nothing.
     */
    default void init( DFField field, Map<String, Object> config ){
    }

    Class<?> getFieldClass();

    /**
     * Retrieves the set of dependency fields
     * 
     * @return Set of DFField objects on which this extension field depends on
     */
    default Set<DFField> getFieldDependencies(DFField field) {
        return Collections.emptySet();
    }

    /**
     * Default returns null for every row, so a handler that overrides neither this nor getValues
     * yields only null values.
     */
    default Object getValue(Comparable<?> rowId, Map<String, Object> inputRowData,
            DFField field, DFTermExpression query) {
        return null;
    }

    default Map<Comparable<?>, Object> getValues(
            List<Comparable<?>> rowIds,
            Map<Comparable<?>, Map<String, Object>> inputData,
            DFField field, DFTermExpression query) {
        // Builds a fresh map with one entry per requested id. Duplicate ids collapse into a single
        // entry, and an id absent from inputData passes null row data to getValue.
        Map<Comparable<?>, Object> result = new HashMap<>();
        for ( Comparable<?> rowId : rowIds ) {
            Object value = getValue(rowId, inputData.get(rowId), field, query );
            result.put( rowId, value );
        }
        return result;
    }

    default boolean isQueryDependent() {
        return false;
    }

    default boolean hasValueCache() {
        return false;
    }

    /**
     * Custom operators this extension field implements 
     */
    default Set<DFOperator> customOperators(DFField field) {
        return Collections.emptySet();
    }

    default ExtensionFieldMatcher createFieldMatcher(DFField field, DFOperator operator,
            Map<String,Object> options, List<?> operands) {
        return null;
    }

    default void clearQuery() {
    }

    /**
     * Default offers no icon for any icon kind.
     */
    public default Image findFieldIcon(int iconKind) {
        return null;
    }
}
