package com.im.df.api.util.xml;

import java.io.IOException;

/**
 * Thrown when stored data refer to an item that cannot be found.
 */
public class IncompleteDataException extends IOException {

    /**
     * Both ids are kept exactly as given and may be null, so callers of the getters must allow for
     * a missing id.
     */
    private final String itemId;
    private final String containerId;

    /**
     * @param msg the message
     * @param itemId id of the missing item, may be null
     * @param containerId id of the item's container, may be null
     */
    public IncompleteDataException(String msg, String itemId, String containerId) {
        super(msg);
        this.itemId = itemId;
        this.containerId = containerId;
    }

    public String getItemId() {
        return itemId;
    }

    public String getContainerId() {
        return containerId;
    }
}
