/*
 * Holds the data trees of a schema, announced under the schema's data trees property, and lists
 * the types a new data tree can be made as.
 */
package com.chemaxon.dif.db.api.datatree;

import com.chemaxon.dif.db.api.item.DBItemsContainer;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.spi.datatree.DataTreeNewTypeProvider;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.support.DFNewType;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.Lookup;

/**
 * The data trees of a schema.
 */
public class DataTreesContainer extends DBItemsContainer<DFDataTree> {

    public DataTreesContainer(DBSchemaImpl schema) {
        super(schema, DBSchemaImpl.PROP_DATA_TREES, false);
    }

    /**
     * @return the new types of the DataTreeNewTypeProviders in the default Lookup
     */
    @Override
    public List<DFNewType<DFDataTree>> getNewTypes() {
        List<DFNewType<DFDataTree>> types = new ArrayList<>();
        // Types come from every DataTreeNewTypeProvider registered in the default Lookup, in
        // lookup order, each provider asked with this container; with no provider the list is
        // empty.
        for (DataTreeNewTypeProvider p : Lookup.getDefault().lookupAll(DataTreeNewTypeProvider.class)) {
            types.addAll(p.getNewTypes(this));
        }
        return types;
    }
}
