/*
 * Holds the saved queries of a data tree as a DBItemsContainer whose parent is that tree, and
 * collects the ways to make new queries from every QueryNewTypeProvider in the default Lookup.
 */
package com.chemaxon.dif.db.api.query;

import com.chemaxon.dif.db.api.datatree.DataTreeImpl;
import com.chemaxon.dif.db.api.item.DBItemsContainer;
import com.chemaxon.dif.db.spi.query.QueryNewTypeProvider;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.support.DFNewType;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.Lookup;

/**
 * The queries of a data tree.
 */
public class QueriesContainer extends DBItemsContainer<DFQuery> {

    public QueriesContainer(DataTreeImpl dataTree) {
        // The property name is declared on DataTreeImpl, not here.
        super(dataTree, DataTreeImpl.PROP_QUERIES, true);
    }

    public DataTreeImpl getDataTreeImpl() {
        return (DataTreeImpl) getParent();
    }

    /**
     * @return the new types of the QueryNewTypeProviders in the default Lookup
     */
    @Override
    public List<DFNewType<DFQuery>> getNewTypes() {
        // Rebuilt on each call; empty when no provider is registered.
        List<DFNewType<DFQuery>> types = new ArrayList<>();
        for (QueryNewTypeProvider p : Lookup.getDefault().lookupAll(QueryNewTypeProvider.class)) {
            types.addAll(p.getNewTypes(this));
        }
        return types;
    }
}
