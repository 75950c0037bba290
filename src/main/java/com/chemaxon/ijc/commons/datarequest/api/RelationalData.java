package com.chemaxon.ijc.commons.datarequest.api;

import com.google.common.collect.ImmutableList;
import java.util.Map;

/**
 * Field values by master row id: a field of a vertex with one related row gives its value, with
 * several rows the list of their values, with none null.
 */
public final class RelationalData {

    private final ImmutableList<Comparable<?>> rowIds;
    private final ImmutableList<String> fieldIds;
    private final Map<Comparable<?>, Map<String, Object>> values;

    public RelationalData(ImmutableList<Comparable<?>> rowIds, ImmutableList<String> fieldIds,
            Map<Comparable<?>, Map<String, Object>> values) {
        this.rowIds = rowIds;
        this.fieldIds = fieldIds;
        this.values = values;
    }

    /**
     * @return the master ids, in the order of the request
     */
    public ImmutableList<Comparable<?>> rowIds() {
        return rowIds;
    }

    public ImmutableList<String> fieldIds() {
        return fieldIds;
    }

    /**
     * Null for an unknown row id, for a field the row lacks, and for a stored null, with no way to
     * tell them apart. For example, value(5, "x") is null if row 5 is missing.
     */
    public Object value(Comparable<?> rowId, String fieldId) {
        Map<String, Object> row = values.get(rowId);
        return row == null ? null : row.get(fieldId);
    }
}
