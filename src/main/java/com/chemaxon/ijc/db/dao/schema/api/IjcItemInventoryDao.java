package com.chemaxon.ijc.db.dao.schema.api;

import java.util.List;

/**
 * The item inventory (IJC_ITEM_INVENTORY): values users hold on items, such as locks.
 */
public interface IjcItemInventoryDao {

    /**
     * The rows of all owners for an item and key.
     */
    List<? extends IjcItemInventoryDto> getUserInventoryForItem(String schemaId, String itemId, String key);

    /**
     * The row of one owner, or null.
     */
    IjcItemInventoryDto getUserInventory(String schemaId, String itemId, String owner, String key);

    /**
     * There is one row per schema, item, owner and key (the primary key of IJC_ITEM_INVENTORY), so
     * adding a row that is already present fails.
     */
    void addUserInventory(IjcItemInventoryDto dto);

    /**
     * Removing a row that is not there changes nothing.
     */
    void removeUserInventory(String schemaId, String itemId, String owner, String key);
}
