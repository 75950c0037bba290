/*
 * Reads, adds and removes IJC_ITEM_INVENTORY rows with parameterised SQL. Both reads share one
 * SELECT filtered by schema, item and key, and MAPPER turns each row into a DTO by column
 * position.
 */
package com.chemaxon.ijc.db.dao.schema.impl;

import com.chemaxon.ijc.db.dao.schema.api.IjcItemInventoryDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcItemInventoryDto;
import com.im.commons.db.DatabasePlatform;

import java.util.List;

import org.springframework.jdbc.core.RowMapper;

/**
 * The item inventory (IJC_ITEM_INVENTORY) on the platform's JDBC template.
 */
public final class IjcItemInventoryDaoImpl extends AbstractIjcDao implements IjcItemInventoryDao {

    /**
     * The column order fixes the positions MAPPER reads; the placeholders take schema id, item id
     * and key, and callers append further clauses.
     */
    private static final String SELECT = "SELECT SCHEMA_ID, ITEM_ID, OWNER, INV_KEY, INV_VALUE FROM IJC_ITEM_INVENTORY"
            + " WHERE SCHEMA_ID = ? AND ITEM_ID = ? AND INV_KEY = ?";

    private static final RowMapper<IjcItemInventoryDto> MAPPER = (rs, i) -> new IjcItemInventoryDto(
            rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5));

    public IjcItemInventoryDaoImpl(DatabasePlatform platform) {
        super(platform);
    }

    @Override
    public List<? extends IjcItemInventoryDto> getUserInventoryForItem(String schemaId, String itemId, String key) {
        return jdbc().query(SELECT + " ORDER BY OWNER", MAPPER, schemaId, itemId, key);
    }

    @Override
    public IjcItemInventoryDto getUserInventory(String schemaId, String itemId, String owner, String key) {
        // The owner comes last because its placeholder follows the key's; IjcTables keys the table
        // on these four columns, so at most one row matches.
        List<IjcItemInventoryDto> rows = jdbc().query(SELECT + " AND OWNER = ?", MAPPER, schemaId, itemId, key, owner);
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public void addUserInventory(IjcItemInventoryDto dto) {
        // An insert does not replace an existing row for the same four key values.
        jdbc().update("INSERT INTO IJC_ITEM_INVENTORY (SCHEMA_ID, ITEM_ID, OWNER, INV_KEY, INV_VALUE) VALUES (?, ?, ?, ?, ?)",
                dto.getSchemaId(), dto.getItemId(), dto.getOwner(), dto.getKey(), dto.getValue());
    }

    @Override
    public void removeUserInventory(String schemaId, String itemId, String owner, String key) {
        jdbc().update("DELETE FROM IJC_ITEM_INVENTORY WHERE SCHEMA_ID = ? AND ITEM_ID = ? AND OWNER = ? AND INV_KEY = ?",
                schemaId, itemId, owner, key);
    }
}
