package com.im.df.api.support;

import com.im.df.api.ddl.DFEntity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * New values for fields of rows of an entity: the same values for every row of the ids.
 * Compared by identity, so equal descriptions stay distinct map keys.
 */
public final class DFUpdateDescription {

    private final DFEntity entity;
    private final List<Comparable<?>> ids;
    /**
     * Keyed by field id, with the new value for every row in ids.
     */
    private final Map<String, Object> valuesToUpdate;

    private DFUpdateDescription(DFEntity entity, List<? extends Comparable<?>> ids, Map<String, Object> values) {
        this.entity = entity;
        // The copies keep the description immutable and ignore later changes to the caller's list
        // or map. A null list or map throws.
        this.ids = Collections.unmodifiableList(new ArrayList<Comparable<?>>(ids));
        // A HashMap, so the order of the fields is not kept.
        this.valuesToUpdate = Collections.unmodifiableMap(new HashMap<String, Object>(values));
    }

    /**
     * @param values the new values by field id (copied)
     */
    public static DFUpdateDescription create(DFEntity entity, Comparable<?> id, Map<String, Object> values) {
        // singletonList accepts a null id, and the copy keeps it.
        return new DFUpdateDescription(entity, Collections.singletonList(id), values);
    }

    /**
     * @param values the new values by field id (copied)
     */
    public static DFUpdateDescription create(DFEntity entity, List<? extends Comparable<?>> ids,
            Map<String, Object> values) {
        return new DFUpdateDescription(entity, ids, values);
    }

    public DFEntity getEntity() {
        return entity;
    }

    /**
     * @return the ids of the rows to update
     */
    public List<Comparable<?>> getIds() {
        return ids;
    }

    /**
     * @return the new values by field id
     */
    public Map<String, Object> getValuesToUpdate() {
        return valuesToUpdate;
    }
}
