package com.chemaxon.dif.db.spi.view;

import com.chemaxon.dif.db.api.view.ViewsContainer;
import com.im.df.api.ddl.DFView;
import com.im.df.api.support.DFNewType;
import java.util.List;

/**
 * Gives new types of the container; the container asks every provider in the default lookup.
 */
public interface ViewNewTypeProvider {

    /**
     * ViewsContainer passes the list to addAll, so it must not be null.
     */
    List<DFNewType<DFView>> getNewTypes(ViewsContainer container);
}
