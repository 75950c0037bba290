package com.im.df.api.ddl;

import com.im.df.api.support.DFNewType;
import java.util.List;

/**
 * The items of one kind held by a parent item.
 */
public interface DFContainer<T extends DFItem> {

    /**
     * @return the types of the items that can be created in this container
     */
    List<DFNewType<T>> getNewTypes();

    /**
     * @return the items in their order
     */
    List<T> getItems();

    /**
     * @return the ids of all items, also of those the user cannot see
     */
    List<String> getAllItemIds();

    /**
     * @return the item of the id, or null
     */
    T findItemById(String id);
}
