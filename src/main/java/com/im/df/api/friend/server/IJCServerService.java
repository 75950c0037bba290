package com.im.df.api.friend.server;

import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFExportTemplate;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFPythonScript;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFView;
import com.im.ijcs.api.ddl.dto.ApiKeyInfo;
import com.im.ijcs.api.ddl.dto.ConnectCustomItemInfo;
import com.im.ijcs.api.ddl.dto.StructureIdMappingInfo;
import com.im.ijcs.api.util.DFUser;
import java.util.List;

/**
 * Reads the user items of a schema for a server: those a user sees (own and shared) or all.
 */
public interface IJCServerService extends DFCapability {

    /**
     * Only the views of this data tree that the user sees; getAllViewsForUser gives all views of
     * the tree.
     */
    List<? extends DFView> getViewsForUser(DFDataTree dataTree, DFUser user);

    /**
     * @return the views of all data trees the user sees
     */
    List<? extends DFView> getViewsForUser(DFUser user);

    List<? extends DFView> getAllViewsForUser(DFDataTree dataTree, DFUser user);

    /**
     * Lists belong to an entity, while views, queries, export templates and scripts belong to a
     * data tree.
     */
    List<DFList> getListsForUser(DFEntity entity, DFUser user);

    /**
     * All lists of the entity, not only those the user sees.
     */
    List<DFList> getAllListsForUser(DFEntity entity, DFUser user);

    List<DFQuery> getQueriesForUser(DFDataTree dataTree, DFUser user);

    List<DFQuery> getAllQueriesForUser(DFDataTree dataTree, DFUser user);

    List<DFExportTemplate> getExportTemplatesForUser(DFDataTree dataTree, DFUser user);

    List<DFPythonScript> getPythonScriptsForUser(DFDataTree dataTree, DFUser user);

    /**
     * @return the structures stored under the hash
     */
    List<StructureIdMappingInfo> getMatchingStructures(String structureHash);

    StructureIdMappingInfo getStructureById(String id);

    /**
     * Looked up by user name and type together.
     */
    ConnectCustomItemInfo getConnectCustomItem(String username, String type);

    /**
     * Takes no user, so the keys are not filtered by one.
     */
    List<ApiKeyInfo> getApiKeys();
}
