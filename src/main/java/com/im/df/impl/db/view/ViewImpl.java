/*
 * Represents one view inside a data tree, keeping its type, its own undo manager and a lazily
 * loaded ViewContent. The content is fetched from the schema's DDL service on first use and held
 * only weakly, so it can be collected and fetched again later. Configuration edits run through
 * VUpdater, which puts the new configuration into the DTO and builds an updateView operation for
 * the view's schema and tree. Changes broadcast from the server reach handleChanges, which also
 * pushes the new configuration into the content. An owner change is passed on to the Python
 * scripts bound to this view.
 */
package com.im.df.impl.db.view;

import com.chemaxon.dif.db.api.item.DBSharedItemAbstractImpl;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.capabilities.DFSharedObjectOwnerCapability;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFPythonScript;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;
import com.im.df.api.ddl.DFViewContent;
import com.im.df.api.friend.server.IJCServerService;
import com.im.df.api.support.DFUndoManager;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.undo.UndoManagerImpl;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;
import com.im.ijcs.api.ddl.dto.ViewConfigInfo;
import com.im.ijcs.api.ddl.dto.ViewInfo;
import com.im.ijcs.api.util.DFUser;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.logging.Logger;

public final class ViewImpl extends DBSharedItemAbstractImpl<ViewConfigInfo> implements DFView {

	private static final Logger LOG = Logger.getLogger(ViewImpl.class.getName());

	private		final	String					type;
	/**
	 * Guards contentRef so that concurrent callers load and share a single ViewContent.
	 */
	private		final	Object					lock = new Object();
	/**
	 * Weak, so the loaded configuration can be garbage collected; null until the first itemContent
	 * call.
	 */
	private				Reference<ViewContent>	contentRef;
	private		final	DFDataTree				dataTree;
	private		final	DFUndoManager			undoManager;

	private ViewImpl(String type, DFDataTree tree, String id, String name, String desc, int sharingCode, String owner, boolean iAmOwner) {
		super(sharingCode, owner, iAmOwner, id, name, desc);
		this.type = type;
		dataTree = tree;
		undoManager = new UndoManagerImpl<>();
	}

	/**
	 * Factory for the private constructor; each view gets its own new UndoManagerImpl.
	 */
	public static ViewImpl create(String type, DFDataTree tree, String id, String name, String desc, int simpleSharingCode, String owner, boolean iAmOwner) {
		return new ViewImpl(type, tree, id, name, desc, simpleSharingCode, owner, iAmOwner);
	}

	//----

	@Override
	public DFViewContent getItemContent() {
		return itemContent();
	}

	@VisibleForTesting
	ViewContent itemContent() {
		// If the reference is unset or was cleared, the full view is fetched from the DDL service
		// using this view's short bean, and a fresh weak reference replaces the old one.
		synchronized (lock) {
			ViewContent vc = (contentRef != null ? contentRef.get() : null);
			if (vc == null) {
				ViewConfigInfo fullView = getSchemaImpl().getDDLService().getFullView(getShortXmlBean());
				vc = new ViewContent(this, fullView.getConfig());
				contentRef = new WeakReference<>(vc);
			}
			return vc;
		}
	}

	@Override
	public DBNameUtils.Validator getNameValidator() {
		// Checks a name against the views of this view's data tree, passing the current name as
		// well.
		return new DBNameUtils.DefaultValidator(
				DBNameUtils.VType.VIEW,
				dataTree.getViews(),
				getName());
	}

	//----

	@Override
	public String getType() {
		return type;
	}

	@Override
	public DFDataTree getDataTree() {
		return dataTree;
	}

	@Override
	protected DFSchema getSchema() {
		return getDataTree().getSchema();
	}

	@Override
	public DFItem.Handle<DFView> getHandle() {
		return doGetHandle();
	}

	@Override
	public ViewConfigInfo getXmlBean() {
		LOG.fine("Generated View XML:");
		// May load the content from the server; the result is the short bean with the current
		// configuration added.
		ViewContent c = itemContent();
		return ViewConfigInfo
				.fromViewInfo(getShortXmlBean())
				.setConfig(c.getConfiguration())
				.build();
	}

	private ViewInfo getShortXmlBean() {
		ViewInfo.Builder b = ViewInfo.builder();
		fillBuilder(b);
		return b.build();
	}

	@Override
	protected DFDataTree getParentItem() {
		return getDataTree();
	}

	@Override
	protected VUpdater createUpdater() {
		return new VUpdater();
	}

	@Override
	public DFUndoManager getUndoManager() {
		return undoManager;
	}

	//----
	final class VUpdater extends DBSharedItemAbstractImpl<ViewConfigInfo>.CustomItemUpdater {

		/**
		 * Set only through setNewConfiguration, which also marks the "configuration" property as
		 * updated; updateInfo applies it only when that mark is present.
		 */
		private		String		newConfiguration = null;

		VUpdater() {
			super(ViewImpl.this);
		}

		void setNewConfiguration(String configuration) {
			newConfiguration = configuration;
			updatedProps.add("configuration");
		}

		@Override
		protected ViewConfigInfo updateInfo(ViewConfigInfo dto) {
			// Other updates leave the DTO as given; an "xAttributes" update is rejected with
			// UnsupportedOperationException, checked after the configuration is applied.
			if (updatedProps.contains("configuration")) {
				dto = dto
						.updateBuilder()
						.setConfig(newConfiguration)
						.build();
			}
			if (updatedProps.contains("xAttributes")) {
				throw new UnsupportedOperationException("XAttributes are not supported for Views");
			}
			return dto;
		}

		@Override
		protected OperationDefinition getOperation(ViewConfigInfo oldInfo, ViewConfigInfo newInfo) {
			// The operation carries both the old and new DTOs together with the schema and data
			// tree IDs.
			return OperationDefinitionFactory.updateView(
					getDataTree().getSchema().getId(),
					getDataTree().getId(),
					oldInfo, newInfo);
		}
	}

	//----

	/**
	 * Overridden for ViewContent, so that content gets updated from the broadcasted
	 * change in view content.
	 * @param nue the representation of this view, as transmitted from the server.
	 */
	@Override
	public void handleChanges(ViewConfigInfo nue, DFEnvironmentRW env) {
		super.handleChanges(nue, env);
		// Runs after the base handling; itemContent may first reload the content, and
		// handleUpdateConfiguration replaces the configuration only when it differs.
		itemContent().handleUpdateConfiguration(nue.getConfig());
	}

    /**
     * Notification that the owner of this view has changed, and the subitems
     * need to have their ownership updated as well.
     * 
     * @param nue the updated view info notification
     */
	@Override
    protected void handleOwnerChangeForSubitems(ViewConfigInfo nue, DFEnvironmentRW env) {
        // Both capabilities are required; a missing one makes Preconditions throw
        // NullPointerException with the given message.
        DBSchemaImpl schema = (DBSchemaImpl) dataTree.getSchema();
		IJCUserLoginService loginService = DIFUtilities.findCapability(schema, IJCUserLoginService.class);
		Preconditions.checkNotNull(loginService, "Expected IJCUserLoginService available.");
		DFUser user = loginService.getMe();
        IJCServerService ijcServerService = DIFUtilities.findCapability(dataTree.getSchema(), IJCServerService.class);
		Preconditions.checkNotNull(ijcServerService, "Expected IJCServerService available.");
        // Only scripts visible to the current user are considered, and of those only the ones
        // whose view ID equals this view's ID get their ownership moved to the new owner in nue.
        List<DFPythonScript> dataTreeScripts = ijcServerService.getPythonScriptsForUser(dataTree, user);
        String viewId =  getId();
        List<DFPythonScript> scripts = dataTreeScripts.stream().filter(s -> viewId.equals(s.getViewId())).toList();
        if(!scripts.isEmpty()) {
            String newOwner = nue.getOwner();
            scripts.forEach(script -> {
				var ownerCap = DIFUtilities.findCapability(script, DFSharedObjectOwnerCapability.class);
				ownerCap.giveOwnershipTo(newOwner, env);
            });
        }
    }
}
