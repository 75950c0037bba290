/*
 * Creates a new list on an entity from options holding a field, values, a name and a description.
 * create() first checks the options and the user lock. It then builds one addList operation keyed
 * by a new GUID, applies it through the schema, and returns the list found under that GUID as a
 * single-element collection. applyChangeToModel then builds the local ListImpl from the server's
 * ListInfo. It registers the list with whichever entity owns the list's field, which need not be
 * the entity of this type's container.
 */
package com.im.ijc.df.impl.db.lists;

import com.chemaxon.dif.db.api.DFNewTypeChangeProcessor;
import com.chemaxon.dif.db.api.entity.DBEntityAbstractImpl;
import com.chemaxon.dif.db.api.list.ListImpl;
import com.chemaxon.dif.db.api.list.ListsContainer;
import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.google.common.base.MoreObjects;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.ListInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class NewListNT implements DFNewType<DFList>,DFNewTypeChangeProcessor<DFList,ListInfo> {

	private final ListsContainer	listsContainer;
	private String ntName;
	private String defListName;
	/**
	 * Created on first use by getOptions, so the name validator and default ID field are set up
	 * only when needed.
	 */
	private NewListNTO options;

	public NewListNT(ListsContainer listsContainer,String ntName,String defListName) {
		this.listsContainer		= listsContainer;
		this.ntName = ntName;
		this.defListName = defListName;
	}

	@Override
	public String getName() {
		return ntName;
	}
	@Override
	public List<Class> getCapabilityTypes() {
		return new ArrayList<>();
	}
	@Override
	public String getType() {
		// Type identifier passed into every addList operation built by this class.
		return "IJC_Default_Implementation_v1_List";
	}

	@Override
	public boolean isForAddingExistingItem() {
		return false;
	}

	/**
	 * Synchronized so that concurrent first calls share one options instance instead of each
	 * building its own.
	 */
	@Override
	public synchronized DFNewTypeWellKnownOptions.NewList getOptions() {
		if (options == null)
			options = new NewListNTO(listsContainer,defListName);
		return options;
	}
	private void creationParamsTest(DFEnvironmentRW env){
		// Invalid options fail here with the validator's error message, before the lock check and
		// before any operation is built.
		if (!getOptions().isValid())
			throw new IllegalStateException(getOptions().getErrorMessage());
		DBLockingUtilities.testUserLockForAddingNew(listsContainer.getEntityImpl(), env);
	}

	@Override
	public Collection<DFList> create(DFEnvironmentRW env) {
		creationParamsTest(env);
		List<OperationDefinition> ops = new ArrayList<>();
		String id = createOperations(ops);
		Map<String, DFItem> instances = getSchemaImpl().applyOperations(ops,env);
		// The map is keyed by item ID, so looking up the generated GUID picks out the list just
		// created.
		DFList list = (DFList)instances.get(id);
		return Collections.singletonList(list);
	}

	@Override
	public boolean isForCreatingSingleItem() {
		return true;
	}

	@Override
	public String toString() {
		return MoreObjects
				.toStringHelper(this)
				.add("entity", listsContainer.getEntityImpl())
				.add("schema", listsContainer.getEntityImpl().getSchemaImpl())
				.toString()
		;
	}
	private DBSchemaImpl getSchemaImpl(){
		DFSchema schema = listsContainer.getEntityImpl().getSchema();
		assert(schema instanceof DBSchemaImpl);
		return (DBSchemaImpl)schema;
	}

	@Override
	public DFList applyChangeToModel(ListInfo dto, DFEnvironmentRW env) {
		DFSchema schema = getSchemaImpl();
		// The owning entity is searched across every entity in the schema by the list's parent
		// field ID. A field that no entity owns raises IllegalStateException instead of
		// registering an orphan list.
		DFEntity entity = DIFUtilities.findEntityByFieldID(schema.getEntities(), dto.getParentItemId());
		if (entity == null)
			throw new IllegalStateException("Cannot find entity to which field "+dto.getParentItemId()+" of list "+dto.getName()+" belongs");
		// The list is built with ListImpl.createLazy here, unlike the clone path, and registered
		// through the owning entity's list access.
		ListImpl list = ListImpl.createLazy( entity, dto,getUser(schema));
		((DBEntityAbstractImpl)entity).getListAccess().registerItem(list,true,env);
		return list;
	}

	private String getUser(DFSchema schema) {
		IJCUserLoginService ls = DIFUtilities.findCapability(schema, IJCUserLoginService.class);
		return ls == null ? null : ls.whoAmI();
	}

	private String createOperations(List<OperationDefinition> ops){
		NewListNTO opts = (NewListNTO)getOptions();
		String listID = Utils.createGuid();
		String description = opts.getDescription();
		String owner = getUser(listsContainer.getEntityImpl().getSchema());
		OperationDefinition createQueryOpDef = OperationDefinitionFactory
				.addList(getSchemaImpl().getId(),opts.getField().getId(),
						listID,opts.getNewDFItemName(),getType(), description, new ArrayList(getOptions().getValues()), owner);
		
		ops.add(createQueryOpDef);
		return listID;
	}
}
