package com.im.df.api.dml;

import com.im.commons.progress.DFLock;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.support.DFUpdateInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rows to insert into one entity, as part of an insertion into several related entities (the
 * insertion set, by entity id). Filled by the caller; the rows get their ids and update infos when
 * inserted.
 */
public class DFInsertDescription {

    /**
     * Also the key of this description in the insertion set, through its id.
     */
    private final DFEntity targetEntity;
    private final DFLock lock;
    private final DFField lookupField;
    /**
     * May be null; it is stored as given.
     */
    private final Map<String, Object> insertOptions;
    /**
     * Rows are kept in the order addRow added them; getFirstRow reads index 0.
     */
    private final List<InsertRow> insertedRows = new ArrayList<InsertRow>();
    private final Set<DFRelationship.Direction> requiredRelations = new HashSet<DFRelationship.Direction>();
    private final Map<String, Object> relatedData = new HashMap<String, Object>();
    /**
     * Shared by every description of one insertion. Each constructor adds its own description to
     * this same map.
     */
    private final Map<String, DFInsertDescription> insertionSet;

    /**
     * Starts an insertion set with this description.
     *
     * @param lock the lock of the entity's data, or null to have it obtained while inserting
     * @param lookupField the field whose value finds an existing row instead of inserting, or null
     * @param insertOptions the options of the insert, or null
     */
    public DFInsertDescription(DFEntity targetEntity, DFLock lock, DFField lookupField,
            Map<String, Object> insertOptions) {
        // A LinkedHashMap, so the set keeps descriptions in the order they were created.
        this(targetEntity, lock, lookupField, insertOptions, new LinkedHashMap<String, DFInsertDescription>());
    }

    /**
     * Adds a description of another entity to the insertion set of the given description.
     */
    public DFInsertDescription(DFInsertDescription set, DFEntity targetEntity, DFLock lock, DFField lookupField,
            Map<String, Object> insertOptions) {
        // Shares the map of the given set instead of copying it, so every member sees every
        // description.
        this(targetEntity, lock, lookupField, insertOptions, set.insertionSet);
    }

    private DFInsertDescription(DFEntity targetEntity, DFLock lock, DFField lookupField,
            Map<String, Object> insertOptions, Map<String, DFInsertDescription> insertionSet) {
        this.targetEntity = targetEntity;
        this.lock = lock;
        this.lookupField = lookupField;
        this.insertOptions = insertOptions;
        this.insertionSet = insertionSet;
        // Registers itself while still being built. A second description of the same entity in one
        // set replaces the first under the entity id.
        insertionSet.put(targetEntity.getId(), this);
    }

    public DFEntity getTargetEntity() {
        return targetEntity;
    }

    /**
     * @return the lock supplied by the caller, or null
     */
    public DFLock getLock() {
        return lock;
    }

    public DFField getLookupField() {
        return lookupField;
    }

    public Map<String, Object> getInsertOptions() {
        return insertOptions;
    }

    /**
     * @return the descriptions of the whole insertion by entity id, this one included
     */
    public Map<String, DFInsertDescription> getInsertionSet() {
        return insertionSet;
    }

    /**
     * @return the directions (from this entity) whose destination rows must be inserted first;
     * modifiable
     */
    public Set<DFRelationship.Direction> getRequiredRelations() {
        return requiredRelations;
    }

    /**
     * @return the data related through relationships, by relationship id; modifiable
     */
    public Map<String, Object> getRelatedData() {
        return relatedData;
    }

    /**
     * @return the rows in insertion order; modifiable
     */
    public List<InsertRow> getInsertedRows() {
        return insertedRows;
    }

    /**
     * @return the first row, or null when there are none
     */
    public InsertRow getFirstRow() {
        // Null rather than an exception when no row has been added.
        return insertedRows.isEmpty() ? null : insertedRows.get(0);
    }

    /**
     * Appends a row with the values (field id to value).
     */
    public InsertRow addRow(Map<String, Object> values) {
        // The row copies the values; later changes to the caller's map do not reach it.
        InsertRow row = new InsertRow(values);
        insertedRows.add(row);
        return row;
    }

    /**
     * One row to insert.
     */
    public static final class InsertRow {

        private final Map<String, Object> values;
        private final Map<DFRelationship.Direction, Comparable<?>> connectedRows =
                new HashMap<DFRelationship.Direction, Comparable<?>>();
        private final Map<DFRelationship.Direction, Set<InsertRow>> relatedRows =
                new HashMap<DFRelationship.Direction, Set<InsertRow>>();
        private DFUpdateInfo updateInfo;
        /**
         * Stays null until the insert sets it.
         */
        private Comparable<?> rowID;

        /**
         * Package-private, so rows outside this package come only from addRow. That keeps every
         * row in some description's list.
         */
        InsertRow(Map<String, Object> values) {
            // Copies the map; a null map throws NullPointerException.
            this.values = new HashMap<String, Object>(values);
        }

        /**
         * @return the values by field id; modifiable (keys are filled in while inserting)
         */
        public Map<String, Object> getValues() {
            return values;
        }

        /**
         * @return the existing rows (by id) this row is joined to, by direction; modifiable
         */
        public Map<DFRelationship.Direction, Comparable<?>> getConnectedRows() {
            return connectedRows;
        }

        /**
         * @return the rows of the same insertion this row is joined to, by direction; modifiable
         */
        public Map<DFRelationship.Direction, Set<InsertRow>> getRelatedRows() {
            return relatedRows;
        }

        public DFUpdateInfo getUpdateInfo() {
            return updateInfo;
        }

        public void setUpdateInfo(DFUpdateInfo updateInfo) {
            this.updateInfo = updateInfo;
        }

        /**
         * @return the id of the inserted row, null before the insert
         */
        public Comparable<?> getRowID() {
            return rowID;
        }

        public void setRowID(Comparable<?> rowID) {
            this.rowID = rowID;
        }
    }
}
