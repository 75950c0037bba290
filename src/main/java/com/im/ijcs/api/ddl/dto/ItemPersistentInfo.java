package com.im.ijcs.api.ddl.dto;

/**
 * A stored item definition: every DTO that the DDL service keeps has an id, a name and a description.
 */
public interface ItemPersistentInfo {

    /**
     * Stays the same when a DTO is renamed or given another description.
     */
    String getId();

    String getName();

    String getDescription();
}
