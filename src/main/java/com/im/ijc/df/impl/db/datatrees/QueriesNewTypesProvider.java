/*
 * Registered through the NetBeans lookup, this provider supplies query creation types for a
 * queries container. The plain new-query type is always offered; the cloning type is added only
 * when the schema supports cloned items.
 */
package com.im.ijc.df.impl.db.datatrees;

import com.chemaxon.dif.db.api.query.QueriesContainer;
import com.chemaxon.dif.db.spi.query.QueryNewTypeProvider;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.support.DFNewType;
import com.im.ijc.df.impl.db.ClonedItemNTO;
import com.im.ijc.df.impl.db.queries.ClonedQueryNT;
import com.im.ijc.df.impl.db.queries.NewQueryNT;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

@org.openide.util.lookup.ServiceProvider(service = QueryNewTypeProvider.class)
public final class QueriesNewTypesProvider implements QueryNewTypeProvider {

    @Override
    public List<DFNewType<DFQuery>> getNewTypes(QueriesContainer queriesContainer) {
        List<DFNewType<DFQuery>> list = new ArrayList<DFNewType<DFQuery>>();
        list.add(new NewQueryNT(queriesContainer, NbBundle.getMessage(QueriesNewTypesProvider.class, "NAME_queryNT"), NbBundle.getMessage(QueriesNewTypesProvider.class, "NAME_defaultQueryName")));
        // The cloning check uses the schema of the data tree that owns the container.
        if (ClonedItemNTO.isSupported(queriesContainer.getDataTreeImpl().getSchema())) {
            list.add(new ClonedQueryNT(queriesContainer));
        }
        return list;
    }
}
