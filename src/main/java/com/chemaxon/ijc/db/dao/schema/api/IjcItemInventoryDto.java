/*
 * An immutable row of IJC_ITEM_INVENTORY: schema, item, owner and key identify the row, and value
 * is what is held, in the column order the DAO maps.
 */
package com.chemaxon.ijc.db.dao.schema.api;

/**
 * A value a user holds on an item of a schema, e.g. the schema editing lock.
 */
public final class IjcItemInventoryDto {

    private final String schemaId;
    private final String itemId;
    private final String owner;
    private final String key;
    private final String value;

    /**
     * No argument is checked, so nulls pass straight through to the insert.
     */
    public IjcItemInventoryDto(String schemaId, String itemId, String owner, String key, String value) {
        this.schemaId = schemaId;
        this.itemId = itemId;
        this.owner = owner;
        this.key = key;
        this.value = value;
    }

    public String getSchemaId() {
        return schemaId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getOwner() {
        return owner;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
