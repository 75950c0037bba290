/*
 * Options for cloning a view: for a given user and parent item, list the views that user may copy,
 * each wrapped so its full configuration can be fetched later. Construction passes the container,
 * data tree, view name type and localized default name to ClonedItemNTO, then refreshes the
 * status.
 */
package com.im.ijc.df.impl.db.views;

import com.chemaxon.dif.db.api.view.ViewsContainer;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.google.common.collect.Lists;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.sharing.SharingPrivilege;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFView;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.impl.db.UserItemDescriptionImpl;
import com.im.ijc.df.impl.db.ClonedItemNTO;
import com.im.ijcs.api.ddl.DDLService;
import com.im.ijcs.api.ddl.dto.ViewInfo;
import com.im.ijcs.api.util.DFUser;

import java.util.List;

import org.openide.util.NbBundle;

public class ClonedViewNTO
		extends ClonedItemNTO<ClonedViewNTO.ViewDescriptionImpl, DFView>
		implements DFNewTypeWellKnownOptions.ClonedView {

	ClonedViewNTO(final ViewsContainer container, final DFDataTree parentDataTree) {
		super((DFContainer) container, parentDataTree, DBNameUtils.VType.VIEW,
                NbBundle.getMessage(ClonedViewNTO.class, "NAME_cloneViewName"));
		updateStatus();
	}

	@Override
	protected List<ViewDescriptionImpl> createUserItemsFor(final DFUser user, final DFItem parentItem, final DFEnvironmentRO env) {
		final DDLService ddl = ((ViewsContainer) getParentContainer()).
				getDataTreeImpl().getSchemaImpl().getDDLService();
		final List<ViewInfo> origItems = ddl.
				getViewsForUser(parentItem.getId(), user, SharingPrivilege.COPY);
		List<ViewDescriptionImpl> convertedItems = Lists.newArrayList();
		for (ViewInfo origItem : origItems) {
			convertedItems.add(new ViewDescriptionImpl(origItem, ddl));
		}
		return convertedItems;
	}

	@Override
	protected String getErrorNoItemSelected() {
		return NbBundle.getMessage(ClonedViewNTO.class, "ERR_NoViewSelected");
	}

	/**
	 * Wraps a ViewInfo together with the DDL service it came from, so the configuration is loaded
	 * only when a clone is actually created.
	 */
	static class ViewDescriptionImpl extends UserItemDescriptionImpl<ViewInfo> {

		private final DDLService ddlService;

		ViewDescriptionImpl(final ViewInfo itemInfo, final DDLService ddlService) {
			super(itemInfo);
			this.ddlService = ddlService;
		}

		/**
		 * The progress argument is not used; each call asks the DDL service for the full view
		 * again, with no caching.
		 */
		public String retrieveConfig(DFEnvironmentRO progress) {
			return ddlService.getFullView(getDelegate()).getConfig();
		}
	}
}
