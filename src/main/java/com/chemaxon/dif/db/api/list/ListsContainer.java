/*
 * Holds the lists of an entity as a DBItemsContainer whose parent is that entity, and gathers the
 * ways to make new lists from every ListNewTypeProvider registered in the default Lookup.
 */
package com.chemaxon.dif.db.api.list;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.item.DBItemsContainer;
import com.chemaxon.dif.db.spi.list.ListNewTypeProvider;
import com.im.df.api.ddl.DFList;
import com.im.df.api.support.DFNewType;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.Lookup;

/**
 * The lists of an entity.
 */
public class ListsContainer extends DBItemsContainer<DFList> {

    public static final String PROP_LISTS = "lists";

    public ListsContainer(DBEntityAbstractImpl entity) {
        super(entity, PROP_LISTS, true);
    }

    public DBEntityAbstractImpl getEntityImpl() {
        // The cast relies on the parent being the entity handed to the constructor.
        return (DBEntityAbstractImpl) getParent();
    }

    /**
     * @return the new types of the ListNewTypeProviders in the default Lookup
     */
    @Override
    public List<DFNewType<DFList>> getNewTypes() {
        // A new list is built on each call; with no providers registered the result is empty.
        List<DFNewType<DFList>> types = new ArrayList<>();
        for (ListNewTypeProvider p : Lookup.getDefault().lookupAll(ListNewTypeProvider.class)) {
            types.addAll(p.getNewTypes(this));
        }
        return types;
    }
}
