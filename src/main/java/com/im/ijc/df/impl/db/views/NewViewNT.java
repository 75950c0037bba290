/*
 * Creates a new view of a fixed type with empty configuration in a data tree, and rebuilds the
 * in-memory view when the change is applied. Options are built lazily with the default view name
 * and must be valid before create runs; the user lock on the data tree is then checked. create
 * applies one add-view operation keyed by a fresh GUID and returns the view stored under it.
 * applyChangeToModel builds a ViewImpl from the returned ViewConfigInfo and registers it, marking
 * ownership by comparing the schema's username with the recorded owner.
 */
package com.im.ijc.df.impl.db.views;

import com.chemaxon.dif.db.api.DFNewTypeChangeProcessor;
import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.api.view.ViewsContainer;
import com.google.common.base.Objects;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;
import com.im.df.api.support.DFNewType;
import com.im.df.api.support.DFNewTypeWellKnownOptions;
import com.im.df.impl.db.view.ViewImpl;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.ViewConfigInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class NewViewNT implements DFNewType<DFView>, DFNewTypeChangeProcessor<DFView, ViewConfigInfo> {

	private final ViewsContainer viewsContainer;
	private String ntName;
	private String type;
	private String defViewName;

	private NewViewNTO options;

	public NewViewNT(final ViewsContainer viewsContainer, String ntName, String defViewName, String type) {
		this.viewsContainer = viewsContainer;
		this.ntName = ntName;
		this.defViewName = defViewName;
		this.type = type;
	}

	public String getName() {
		return ntName;
	}

	/**
	 * A new empty list is returned on each call.
	 */
	public List<Class> getCapabilityTypes() {
		return new ArrayList<>();
	}

	public String getType() {
		return type;
	}

	public boolean isForAddingExistingItem() {
		return false;
	}

	/**
	 * Synchronized so that concurrent first calls share one options instance instead of each
	 * creating its own.
	 */
	@Override
	public synchronized DFNewTypeWellKnownOptions.NewView getOptions() {
		if (options == null) {
			options = new NewViewNTO(viewsContainer, defViewName);
		}
		return options;
	}

	/**
	 * Invalid options throw IllegalStateException carrying the options' error message, before the
	 * lock check runs.
	 */
	private void creationParamsTest(final DFEnvironmentRW env) {
		if (!getOptions().isValid()) {
			throw new IllegalStateException(getOptions().getErrorMessage());
		}
		DBLockingUtilities.testUserLockForAddingNew(viewsContainer.getDataTreeImpl(), env);
	}

	@Override
	public Collection<DFView> create(final DFEnvironmentRW env) {
		creationParamsTest(env);
		final List<OperationDefinition> ops = new ArrayList<>();
		final String id = createOperations(ops);
		// The GUID from createOperations is the key used to pick the created view out of the
		// applied results; if it is absent the returned list holds null.
		Map<String, DFItem> instances = getSchemaImpl().applyOperations(ops, env);
		DFView w = (DFView) instances.get(id);
		return Collections.singletonList(w);
	}

	private String createOperations(List<OperationDefinition> ops) {
		final NewViewNTO opts = (NewViewNTO) getOptions();

		final String viewID = Utils.createGuid();
		final String description = opts.getDescription();
		// The configuration is passed as an empty string, whereas the cloning path copies the
		// source view's configuration.
		final String configuration = "";
		// The owner is the schema's username, not the user reported by a login capability as in
		// the cloning path.
		final String owner = getSchemaImpl().getUsername();

		final OperationDefinition createViewOpDef = OperationDefinitionFactory.addView(getSchemaImpl().getId(),
				viewsContainer.getDataTreeImpl().getId(), viewID, opts.getNewDFItemName(), getType(), description,
				configuration, owner);
		ops.add(createViewOpDef);
		return viewID;
	}

	private DBSchemaImpl getSchemaImpl() {
		DFSchema schema = viewsContainer.getDataTreeImpl().getSchema();
		assert schema instanceof DBSchemaImpl;
		return (DBSchemaImpl) schema;
	}

	public boolean isForCreatingSingleItem() {
		return true;
	}

	@Override
	public DFView applyChangeToModel(ViewConfigInfo dto, DFEnvironmentRW env) {
		DBSchemaImpl schema = getSchemaImpl();
		DFDataTree dataTree = (DFDataTree) schema.getDataTrees().findItemById(dto.getParentItemId());
		String owner = dto.getOwner();
		// Objects.equal is null-safe, so a null username and a null owner count as a match and
		// mark the view as owned.
		boolean amIOwner = Objects.equal(schema.getUsername(), owner);
		ViewImpl view = ViewImpl.create(dto.getImplType(), dataTree, dto.getId(), dto.getName(), dto.getDescription(),
				dto.getSharing(), owner, amIOwner);
		((ViewsContainer) dataTree.getViews()).registerItem(view, true, env);
		return view;
	}
}
