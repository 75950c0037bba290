package com.im.df.api.dml;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The values of one row, with its id.
 */
public final class DFRowData {

    private final Comparable<?> id;
    private final Map<String, Object> values;

    /**
     * The constructor alone builds instances, so every row holds its own copy of the values, and
     * that copy cannot be changed.
     */
    private DFRowData(Comparable<?> id, Map<String, Object> values) {
        this.id = id;
        // The map is copied, so later changes to the caller's map do not show here. HashMap allows
        // a null key and null values.
        this.values = Collections.unmodifiableMap(new HashMap<String, Object>(values));
    }

    /**
     * @param values the values by field id (copied)
     */
    public static DFRowData create(Comparable<?> id, Map<String, Object> values) {
        return new DFRowData(id, values);
    }

    public Comparable<?> getId() {
        return id;
    }

    /**
     * @return the value of the field, null when missing
     */
    public Object getValue(String fieldId) {
        return values.get(fieldId);
    }
}
