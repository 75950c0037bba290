/*
 * Holds the views of a data tree, registered with the base container under
 * DataTreeImpl.PROP_VIEWS. New view types come from every ViewNewTypeProvider found in the default
 * Lookup. A static helper builds the delete operations for the current user's python scripts bound
 * to a view, so a caller can run them together with the view's own deletion.
 */
package com.chemaxon.dif.db.api.view;

import com.chemaxon.dif.db.api.datatree.DataTreeImpl;
import com.chemaxon.dif.db.api.item.DBItemsContainer;
import com.chemaxon.dif.db.api.pythonscript.PythonScriptImpl;
import com.chemaxon.dif.db.spi.view.ViewNewTypeProvider;
import com.google.common.base.Preconditions;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFPythonScript;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;
import com.im.df.api.friend.server.IJCServerService;
import com.im.df.api.support.DFNewType;
import com.im.df.api.util.DIFUtilities;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;

import java.util.ArrayList;
import java.util.List;

import org.openide.util.Lookup;

/**
 * The views of a data tree.
 */
public class ViewsContainer extends DBItemsContainer<DFView> {

    public ViewsContainer(DataTreeImpl dataTree) {
        super(dataTree, DataTreeImpl.PROP_VIEWS, true);
    }

    public DataTreeImpl getDataTreeImpl() {
        return (DataTreeImpl) getParent();
    }

    /**
     * The python scripts of the current user bound to the view are deleted with it.
     *
     * @return the operations deleting those scripts, in a list the caller may add to
     */
    public static List<OperationDefinition> deletePythonScriptOperations(DFView view) {
        DFDataTree dataTree = view.getDataTree();
        DFSchema schema = dataTree.getSchema();
        // Both capabilities are looked up on the schema; checkNotNull throws NullPointerException
        // with the given message before any operation is built.
        IJCUserLoginService loginService = DIFUtilities.findCapability(schema, IJCUserLoginService.class);
        Preconditions.checkNotNull(loginService, "Expected IJCUserLoginService available.");
        IJCServerService serverService = DIFUtilities.findCapability(schema, IJCServerService.class);
        Preconditions.checkNotNull(serverService, "Expected IJCServerService available.");
        List<OperationDefinition> ops = new ArrayList<>();
        // Only the current user's scripts in this data tree are considered, so scripts of other
        // users bound to the same view get no delete operation.
        for (DFPythonScript script : serverService.getPythonScriptsForUser(dataTree, loginService.getMe())) {
            // Calling equals on the view id means a script with a null view id is skipped instead
            // of throwing.
            if (view.getId().equals(script.getViewId())) {
                // The cast needs every returned script to be a PythonScriptImpl, otherwise a
                // ClassCastException is thrown; the operation names the schema, the data tree and
                // the script's stored DTO.
                ops.add(OperationDefinitionFactory.deletePythonScript(schema.getId(), dataTree.getId(),
                        ((PythonScriptImpl) script).getXmlBean()));
            }
        }
        // Empty when no script matches; the ArrayList can be added to.
        return ops;
    }

    /**
     * @return the new types of the ViewNewTypeProviders in the default Lookup
     */
    @Override
    public List<DFNewType<DFView>> getNewTypes() {
        List<DFNewType<DFView>> types = new ArrayList<>();
        // Each provider's types are appended in lookup order, and the result is empty when no
        // provider is registered.
        for (ViewNewTypeProvider p : Lookup.getDefault().lookupAll(ViewNewTypeProvider.class)) {
            types.addAll(p.getNewTypes(this));
        }
        return types;
    }
}
