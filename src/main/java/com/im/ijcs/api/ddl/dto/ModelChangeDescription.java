package com.im.ijcs.api.ddl.dto;

/**
 * One change of the stored model made by an operation: what kind of item was created, updated or
 * deleted, under which parent, and its definitions before and after.
 */
public final class ModelChangeDescription {

    public enum ChangeType {
        CREATE, UPDATE, DELETE
    }

    /**
     * Whether the change is of an item definition or only of database objects.
     */
    public enum MetaDataType {
        /**
         * DB_ITEM changes concern database objects only, not item definitions.
         */
        SCHEMA_ITEM, DB_ITEM
    }

    /**
     * The kind of the changed item.
     */
    public enum PhysicalType {
        SCHEMA, ENTITY, FIELD, RELATIONSHIP, DATATREE, SCRIPT, VIEW, QUERY, LIST, EXPORT_TEMPLATE, PYTHON_SCRIPT,
        TABLE, COLUMN
    }

    private final String operationId;
    private final ChangeType changeType;
    private final MetaDataType metaDataType;
    private final PhysicalType physicalType;
    /**
     * Id of the item the changed one belongs to.
     */
    private final String parentId;
    /**
     * Typed as Object because the item can be any of the DTOs, such as an EntityInfo or a
     * ListInfo. physicalType tells which.
     */
    private final Object oldItem;
    private final Object newItem;

    /**
     * The items are stored as references, not copied.
     */
    public ModelChangeDescription(String operationId, ChangeType changeType, MetaDataType metaDataType,
            PhysicalType physicalType, String parentId, Object oldItem, Object newItem) {
        this.operationId = operationId;
        this.changeType = changeType;
        this.metaDataType = metaDataType;
        this.physicalType = physicalType;
        this.parentId = parentId;
        this.oldItem = oldItem;
        this.newItem = newItem;
    }

    public String getOperationId() {
        return operationId;
    }

    public ChangeType getChangeType() {
        return changeType;
    }

    public MetaDataType getMetaDataType() {
        return metaDataType;
    }

    public PhysicalType getPhysicalType() {
        return physicalType;
    }

    public String getParentId() {
        return parentId;
    }

    public Object getOldItem() {
        return oldItem;
    }

    public Object getNewItem() {
        return newItem;
    }
}
