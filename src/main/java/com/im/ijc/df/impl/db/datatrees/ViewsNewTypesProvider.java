/*
 * Registered through the NetBeans lookup, this provider supplies view creation types for a data
 * tree's views container. It always offers three new-view types: form, grid and
 * grid-from-selection, each with its own type id. A cloning type is added only when the schema
 * supports cloned items.
 */
package com.im.ijc.df.impl.db.datatrees;

import com.chemaxon.dif.db.api.view.ViewsContainer;
import com.chemaxon.dif.db.spi.view.ViewNewTypeProvider;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFView;
import com.im.df.api.support.DFNewType;
import com.im.ijc.df.impl.db.ClonedItemNTO;
import com.im.ijc.df.impl.db.views.ClonedViewNT;
import com.im.ijc.df.impl.db.views.NewViewNT;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

@org.openide.util.lookup.ServiceProvider(service = ViewNewTypeProvider.class)
public final class ViewsNewTypesProvider implements ViewNewTypeProvider {

    @Override
    public List<DFNewType<DFView>> getNewTypes(ViewsContainer viewsContainer) {
        List<DFNewType<DFView>> list = new ArrayList<DFNewType<DFView>>();
        final DFDataTree dataTree = viewsContainer.getDataTreeImpl();
        final String dtName = dataTree.getName();
        // Each view type gets a display name from the bundle and a default view name formatted
        // with the data tree's name. Its type id string distinguishes the kind of view.
        list.add(new NewViewNT(
                viewsContainer,
                getMsg("NAME_defaultFormView"),
                getMsg("NAME_formViewFor", dtName),
                "IJC_Default_Implementation_v1_FormView"));
        list.add(new NewViewNT(
                viewsContainer,
                getMsg("NAME_defaultGridView"),
                getMsg("NAME_gridViewFor", dtName),
                "IJC_Default_Implementation_v1_GridView"));
        // The selection-based grid reuses the grid default-name pattern, so both produce the same
        // suggested view name.
        list.add(new NewViewNT(
                viewsContainer,
                getMsg("NAME_gridViewFromSelection"),
                getMsg("NAME_gridViewFor", dtName),
                "IJC_Default_Implementation_v1_GridViewFromSelection"));
        // Support for cloning is checked against the schema of the owning data tree.
        if (ClonedItemNTO.isSupported(dataTree.getSchema())) {
            list.add(new ClonedViewNT(viewsContainer));
        }
        return list;
    }

    private static String getMsg(String bundle, Object... params) {
        // Arguments are substituted into the bundle message named by the key, such as the data
        // tree name in the default view names.
        return NbBundle.getMessage(ViewsNewTypesProvider.class, bundle, params);
    }
}
