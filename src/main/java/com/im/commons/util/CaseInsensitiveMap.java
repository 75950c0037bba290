package com.im.commons.util;

import java.util.Map;
import java.util.TreeMap;

/**
 * A map of strings whose keys, and values when searched with {@link #containsValue(Object)}, are
 * compared ignoring case.
 */
public class CaseInsensitiveMap extends TreeMap<String, String> {

    public CaseInsensitiveMap() {
        // Keys are ordered and matched ignoring case. Putting "Id" then "ID" leaves one entry that
        // keeps the key "Id" and holds the second value.
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public CaseInsensitiveMap(Map<String, String> map) {
        this();
        putAll(map);
    }

    @Override
    public boolean containsValue(Object value) {
        for (String v : values()) {
            // Scans all values, so the cost grows with the size of the map.
            if (v == null ? value == null : value instanceof String && v.equalsIgnoreCase((String) value)) {
                return true;
            }
        }
        return false;
    }
}
