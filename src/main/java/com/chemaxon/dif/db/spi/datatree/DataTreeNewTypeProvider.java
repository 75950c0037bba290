package com.chemaxon.dif.db.spi.datatree;

import com.chemaxon.dif.db.api.datatree.DataTreesContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.support.DFNewType;
import java.util.List;

/**
 * Gives new types of the container; the container asks every provider in the default lookup.
 */
public interface DataTreeNewTypeProvider {

    /**
     * The list is added to those of the other providers; give an empty one when none apply.
     */
    List<DFNewType<DFDataTree>> getNewTypes(DataTreesContainer container);
}
