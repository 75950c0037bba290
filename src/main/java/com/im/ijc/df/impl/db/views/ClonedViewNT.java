/*
 * Creates a view in a data tree by copying an existing view chosen through ClonedViewNTO options,
 * and rebuilds the matching in-memory view when the schema applies the change. create validates,
 * builds a single add-view operation under a fresh GUID, applies it through the schema and returns
 * the view found under that GUID. applyChangeToModel turns the returned ViewConfigInfo into a
 * ViewImpl and registers it in its data tree's views container, marking ownership by comparing the
 * logged-in user with the recorded owner.
 */
package com.im.ijc.df.impl.db.views;

import com.chemaxon.dif.db.api.DFNewTypeChangeProcessor;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.api.view.ViewsContainer;
import com.google.common.base.Objects;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.util.Utils;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.view.ViewImpl;
import com.im.ijc.df.impl.db.ClonedItemNT;
import com.im.ijc.df.impl.db.ClonedItemNTO;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.ViewConfigInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.openide.util.NbBundle;

public class ClonedViewNT extends ClonedItemNT<DFView, ViewsContainer>
		implements DFNewTypeChangeProcessor<DFView, ViewConfigInfo> {

	/**
	 * The schema and localized display name are taken from the parent container's data tree before
	 * anything else is set up.
	 */
	public ClonedViewNT(final ViewsContainer parentContainer) {
		super(parentContainer.getDataTreeImpl().getSchema(), parentContainer,
				NbBundle.getMessage(ClonedViewNT.class, "NAME_cloneView"));
	}

	@Override
	protected ClonedItemNTO<?, ?> createOptions(final ViewsContainer parentContainer) {
		return new ClonedViewNTO(parentContainer, parentContainer.getDataTreeImpl());
	}

	/**
	 * The assert only runs with assertions enabled; otherwise a schema of another type fails with
	 * a ClassCastException at the cast.
	 */
	private DBSchemaImpl getSchemaImpl() {
		DFSchema schema = getParentContainer().getDataTreeImpl().getSchema();
		assert schema instanceof DBSchemaImpl;
		return (DBSchemaImpl) schema;
	}

	/**
	 * The operation list holds exactly one add-view operation, and the GUID returned by
	 * createOperations is the key used to pick the new view out of the applied results; if that
	 * key is absent the returned list holds null.
	 */
	@Override
	public Collection<DFView> create(final DFEnvironmentRW env) {
		creationParamsTest(env);
		final List<OperationDefinition> ops = new ArrayList<>();
		final String id = createOperations(ops, env);
		Map<String, DFItem> instances = getSchemaImpl().applyOperations(ops, env);
		DFView view = (DFView) instances.get(id);
		return Collections.singletonList(view);
	}

	/**
	 * Returns null when the schema offers no login capability, so the clone's owner is then null.
	 */
	private String getUser(DFSchema schema) {
		IJCUserLoginService ls = DIFUtilities.findCapability(schema, IJCUserLoginService.class);
		return ls == null ? null : ls.whoAmI();
	}

	/**
	 * Name and description come from the options, while type and configuration come from the
	 * selected source view; the configuration is fetched from the server through retrieveConfig at
	 * this point.
	 */
	private String createOperations(List<OperationDefinition> ops, DFEnvironmentRW env) {
		final ClonedViewNTO opts = (ClonedViewNTO) getOptions();
		final ClonedViewNTO.ViewDescriptionImpl selectedItemDescription = opts.getItemDescription();

		final String viewID = Utils.createGuid();
		final String configuration = selectedItemDescription.retrieveConfig(env);
		final String description = opts.getDescription();
		final String owner = getUser(getParentContainer().getDataTreeImpl().getSchema());

		final OperationDefinition createViewOpDef = OperationDefinitionFactory.addView(getSchemaImpl().getId(),
				getParentContainer().getDataTreeImpl().getId(), viewID, opts.getNewDFItemName(),
				selectedItemDescription.getType(), description, configuration, owner);
		ops.add(createViewOpDef);
		return viewID;
	}

	@Override
	public DFView applyChangeToModel(ViewConfigInfo dto, DFEnvironmentRW env) {
		DFSchema schema = getSchemaImpl();
		// The parent tree is looked up by the id carried in the DTO rather than taken from this
		// object's container.
		DFDataTree dataTree = (DFDataTree) schema.getDataTrees().findItemById(dto.getParentItemId());

		assert schema instanceof DBSchemaImpl;

		String owner = dto.getOwner();
		// Objects.equal is null-safe and treats two nulls as equal, so with no login service and
		// no recorded owner the view is marked as owned.
		boolean amIOwner = Objects.equal(getUser(schema), owner);
		ViewImpl view = ViewImpl.create(dto.getImplType(), dataTree, dto.getId(), dto.getName(), dto.getDescription(),
				dto.getSharing(), owner, amIOwner);
		((ViewsContainer) dataTree.getViews()).registerItem(view, true, env);
		return view;
	}
}
