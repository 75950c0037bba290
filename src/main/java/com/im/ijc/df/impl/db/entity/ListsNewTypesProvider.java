/*
 * Supplies the kinds of new list offered for a lists container. It always offers a plain new list,
 * with a default name and a second name built from the owning entity's name. It adds a cloned-list
 * type only when ClonedItemNTO reports that the entity's schema supports it.
 */
package com.im.ijc.df.impl.db.entity;

import com.chemaxon.dif.db.api.list.ListsContainer;
import com.chemaxon.dif.db.spi.list.ListNewTypeProvider;
import com.im.df.api.ddl.DFList;
import com.im.df.api.support.DFNewType;
import com.im.ijc.df.impl.db.ClonedItemNTO;
import com.im.ijc.df.impl.db.lists.ClonedListNT;
import com.im.ijc.df.impl.db.lists.NewListNT;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.NbBundle;

public final class ListsNewTypesProvider implements ListNewTypeProvider {

	@Override
	public List<DFNewType<DFList>> getNewTypes(ListsContainer listsContanier) {
		final List<DFNewType<DFList>> list = new ArrayList<DFNewType<DFList>>();
		list.add(new NewListNT(listsContanier, NbBundle.getMessage(ListsNewTypesProvider.class,
				"NAME_defaultList"), NbBundle.getMessage(ListsNewTypesProvider.class, "NAME_listFor",
				listsContanier.getEntityImpl().getName())));

		// The cloned-list type is left out for schemas that ClonedItemNTO does not support, so
		// callers may get one entry or two.
		if (ClonedItemNTO.isSupported(listsContanier.getEntityImpl().getSchema())) {
			list.add(new ClonedListNT(listsContanier));
		}

		return list;
	}

}
