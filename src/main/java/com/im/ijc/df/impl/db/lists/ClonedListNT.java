/*
 * Creates a list by copying the values of an existing list the user picked in the ClonedListNTO
 * options. create() validates the request, builds one addList operation under a freshly generated
 * GUID, and applies it through the schema. It then picks the new list out of the returned map by
 * that GUID. applyChangeToModel turns the resulting ListInfo into a ListImpl and registers it in
 * the same parent container, so both the server-side operation and the local model end up holding
 * the list.
 */
package com.im.ijc.df.impl.db.lists;

import com.chemaxon.dif.db.api.DFNewTypeChangeProcessor;
import com.chemaxon.dif.db.api.list.ListImpl;
import com.chemaxon.dif.db.api.list.ListsContainer;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.google.common.collect.Lists;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.df.impl.db.ClonedItemNT;
import com.im.ijc.df.impl.db.ClonedItemNTO;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.ListInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;

public class ClonedListNT extends ClonedItemNT<DFList,ListsContainer> implements DFNewTypeChangeProcessor<DFList,ListInfo>{

	/**
	 * The schema comes from the container's entity, and the type's display name is read from the
	 * resource bundle.
	 */
	public ClonedListNT(ListsContainer parentContainer) {
		super(parentContainer.getEntityImpl().getSchema(), parentContainer, 
				NbBundle.getMessage(ClonedListNT.class, "NAME_cloneList"));
	}

	@Override
	protected ClonedItemNTO<?, ?> createOptions(ListsContainer parentContainer) {
		return new ClonedListNTO(parentContainer, parentContainer.getEntityImpl());
	}
	/**
	 * The assert is checked only when assertions are enabled; otherwise a schema of another kind
	 * fails with a ClassCastException at the cast.
	 */
	private DBSchemaImpl getSchemaImpl(){
		DFSchema schema = getParentContainer().getEntityImpl().getSchema();
		assert(schema instanceof DBSchemaImpl);
		return (DBSchemaImpl)schema;
	}
	@Override
	public Collection<DFList> create(DFEnvironmentRW env) {
		creationParamsTest(env);
		List<OperationDefinition> ops = new ArrayList<>();
		// createOperations appends to ops and returns the GUID that the applied operations are
		// keyed by in the result map.
		String id = createOperations(ops);
		Map<String, DFItem> instances = getSchemaImpl().applyOperations(ops,env);
		DFList list = (DFList)instances.get(id);
		return Collections.singletonList(list);
	}
	private String getUser(DFSchema schema) {
		IJCUserLoginService ls = DIFUtilities.findCapability(schema, IJCUserLoginService.class);
		// With no login capability on the schema the owner is null, and the null is passed on
		// unchanged.
		return ls == null ? null : ls.whoAmI();
	}

	private String createOperations(List<OperationDefinition> ops){
		ClonedListNTO opts = (ClonedListNTO)getOptions();
		String listID = Utils.createGuid();
		String description = opts.getDescription();
		String owner = getUser(getParentContainer().getEntityImpl().getSchema());
		ClonedListNTO.ListDescriptionImpl selectedItemDescription = opts.getItemDescription();
		// The new list takes its field and values from the selected source list. The values are
		// copied into a new list here, so the operation does not share the source's list object.
		OperationDefinition createQueryOpDef = OperationDefinitionFactory
				.addList(getSchemaImpl().getId(),selectedItemDescription.getField().getId(),
						listID,opts.getNewDFItemName(),getType(), description, 
						Lists.newArrayList(selectedItemDescription.getValues()), owner);

		ops.add(createQueryOpDef);
		return listID;
	}

    @Override
    public DFList applyChangeToModel(ListInfo dto, DFEnvironmentRW env) {
		// The DTO is turned into a list under the current user and registered in this type's own
		// parent container.
		ListImpl list = ListImpl.create( getParentContainer().getEntityImpl(), dto,getUser(getSchemaImpl()));
		getParentContainer().registerItem(list,true,env);
		return list;
    }
	
}
