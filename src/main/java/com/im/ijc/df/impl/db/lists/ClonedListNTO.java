/*
 * Holds the options for cloning a list: the new name, the description and which existing list to
 * copy. The candidate lists come from the DDL service, limited to lists the given user may copy
 * under SharingPrivilege.COPY. Each candidate is wrapped with the entity field its values belong
 * to. updateStatus runs in the constructor, so validity is set before any caller reads it.
 */
package com.im.ijc.df.impl.db.lists;

import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.list.ListsContainer;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.google.common.collect.Lists;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.sharing.SharingPrivilege;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.impl.db.UserItemDescriptionImpl;
import com.im.ijc.df.impl.db.ClonedItemNTO;
import com.im.ijcs.api.ddl.DDLService;
import com.im.ijcs.api.ddl.dto.ListInfo;
import com.im.ijcs.api.util.DFUser;

import java.util.List;

import org.openide.util.NbBundle;

public class ClonedListNTO extends ClonedItemNTO<ClonedListNTO.ListDescriptionImpl, DFList> implements DFNewTypeWellKnownOptions.ClonedList{
	ClonedListNTO(ListsContainer container,DFEntity parentEntity) {
		super((DFContainer) container,parentEntity, DBNameUtils.VType.LIST, 
				NbBundle.getMessage(ClonedListNTO.class, "NAME_cloneListName"));
		updateStatus();
	}
	@Override
	protected List<ListDescriptionImpl> createUserItemsFor(DFUser user, DFItem parentItem,DFEnvironmentRO env) {
		// Lists are requested for the parent item together with the entity's ID field and every
		// field ID of the entity. The privilege filter is applied by the service, not here.
		DBEntityAbstractImpl entity = ((ListsContainer)getParentContainer()).getEntityImpl();
		DDLService ddl = entity.getSchemaImpl().getDDLService();
		List<String> fieldIDs = entity.getFields().getAllItemIds();
		List<ListInfo> origItems = ddl.getListsForUser(parentItem.getId(), entity.getIdFieldId(),
				fieldIDs,user, SharingPrivilege.COPY);
		DFContainer<DFField> fields = ((ListsContainer)getParentContainer()).getEntityImpl().getFields();
		List<ListDescriptionImpl> convertedItems = Lists.newArrayList();
		// Each ListInfo is paired with the entity field whose ID equals the list's parent item ID,
		// which is the field ClonedListNT later passes to addList.
		for (ListInfo origItem : origItems){
			convertedItems.add(new ListDescriptionImpl(origItem, (DFField)fields.findItemById(origItem.getParentItemId())));
		}
		return convertedItems;
	}
	@Override
	protected String getErrorNoItemSelected() {
		// This message comes from the resource bundle, for the case where no source list has been
		// chosen.
		return NbBundle.getMessage(ClonedListNTO.class, "ERR_NoListSelected");
	}
	/**
	 * Wraps one copyable ListInfo and adds the field it is attached to. getValues reads straight
	 * through to the wrapped DTO, so it returns whatever list the DTO holds.
	 */
	static class ListDescriptionImpl extends UserItemDescriptionImpl<ListInfo> implements DFNewTypeWellKnownOptions.ListUserItemDescription{
		private DFField field;

		ListDescriptionImpl(ListInfo delegate, DFField field) {
			super(delegate);
			this.field = field;
		}
		@Override
		public DFField getField() {
			return field;
		}
		@Override
		public List<String> getValues() {
			return getDelegate().getValues();
		}
	}
}
