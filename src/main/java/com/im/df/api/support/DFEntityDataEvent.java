package com.im.df.api.support;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

/**
 * Rows of an entity were added, deleted or updated; either some rows (by id) or all data.
 */
public class DFEntityDataEvent extends EventObject {

    private final List<? extends Comparable<?>> ids;
    private final String fieldIdInRelationship;
    private final Collection<String> fieldIds;

    /**
     * All data of the entity may have changed.
     */
    public DFEntityDataEvent(Object source) {
        super(source);
        // An all-data event carries no ids or fields; isAllData tests ids alone.
        this.ids = null;
        this.fieldIdInRelationship = null;
        this.fieldIds = null;
    }

    /**
     * @param ids the ids of the changed rows
     * @param fieldIdInRelationship the changed field that joins a relationship, or null
     * @param fieldIds the ids of the changed fields, or null for all
     */
    public DFEntityDataEvent(Object source, List<? extends Comparable<?>> ids, String fieldIdInRelationship,
            Collection<String> fieldIds) {
        super(source);
        // Copied into an unmodifiable list, so later changes to the caller's list do not reach
        // listeners. ids must not be null here, so an all-data event needs the one-argument
        // constructor.
        this.ids = Collections.unmodifiableList(new ArrayList<Comparable<?>>(ids));
        this.fieldIdInRelationship = fieldIdInRelationship;
        // Null stays null, meaning all fields; an empty collection stays empty, which is not the
        // same.
        this.fieldIds = fieldIds == null ? null : Collections.unmodifiableList(new ArrayList<String>(fieldIds));
    }

    /**
     * @return true if all data may have changed (then there are no ids)
     */
    public boolean isAllData() {
        return ids == null;
    }

    /**
     * @return the ids of the changed rows, null for all data
     */
    public List<? extends Comparable<?>> getIds() {
        return ids;
    }

    /**
     * @return the changed field that joins a relationship, or null
     */
    public String getFieldIdInRelationship() {
        return fieldIdInRelationship;
    }

    /**
     * @return the ids of the changed fields, null for all
     */
    public Collection<String> getFieldIds() {
        return fieldIds;
    }
}
