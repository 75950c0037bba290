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
}
