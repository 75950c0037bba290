/*
 * Registered through the NetBeans lookup, this provider offers exactly one data-tree creation type
 * for any given data-trees container.
 */
package com.im.ijc.df.impl.db;

import com.chemaxon.dif.db.api.datatree.DataTreesContainer;
import com.chemaxon.dif.db.spi.datatree.DataTreeNewTypeProvider;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.support.DFNewType;
import com.im.ijc.df.impl.db.datatrees.NewDataTreeNT;

import java.util.ArrayList;
import java.util.List;

@org.openide.util.lookup.ServiceProvider(service = DataTreeNewTypeProvider.class)
public final class DataTreesNewTypesProvider implements DataTreeNewTypeProvider {

    @Override
    public List<DFNewType<DFDataTree>> getNewTypes(DataTreesContainer dataTreesContanier) {
        List<DFNewType<DFDataTree>> list = new ArrayList<DFNewType<DFDataTree>>();
        // A fresh creation type is built on each call, bound to the container passed in.
        list.add(new NewDataTreeNT(dataTreesContanier));
        return list;
    }
}
