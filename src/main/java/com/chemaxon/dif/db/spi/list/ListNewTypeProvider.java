package com.chemaxon.dif.db.spi.list;

import com.chemaxon.dif.db.api.list.ListsContainer;
import com.im.df.api.ddl.DFList;
import com.im.df.api.support.DFNewType;
import java.util.List;

/**
 * Gives new types of the container; the container asks every provider in the default lookup.
 */
public interface ListNewTypeProvider {

    /**
     * The list joins those of the other providers; return empty when none apply.
     */
    List<DFNewType<DFList>> getNewTypes(ListsContainer container);
}
