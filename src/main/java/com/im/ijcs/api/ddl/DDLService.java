package com.im.ijcs.api.ddl;

import com.im.commons.progress.DFFeedback;
import com.im.commons.sharing.SharingPrivilege;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.ApiKeyInfo;
import com.im.ijcs.api.ddl.dto.ConnectCustomItemInfo;
import com.im.ijcs.api.ddl.dto.ExportTemplateInfo;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ListInfo;
import com.im.ijcs.api.ddl.dto.ModelInfo;
import com.im.ijcs.api.ddl.dto.PythonScriptInfo;
import com.im.ijcs.api.ddl.dto.QueryInfo;
import com.im.ijcs.api.ddl.dto.SchemaInfo;
import com.im.ijcs.api.ddl.dto.ScriptInfo;
import com.im.ijcs.api.ddl.dto.StructureIdMappingInfo;
import com.im.ijcs.api.ddl.dto.ViewConfigInfo;
import com.im.ijcs.api.ddl.dto.ViewInfo;
import com.im.ijcs.api.util.DFUser;
import java.util.List;
import java.util.Map;

/**
 * The stored definition of one schema: reads it as DTOs and changes it by performing operations.
 * A user item is visible to its owner and to the users whose roles it is shared with for the asked
 * privilege.
 */
public interface DDLService {

    /**
     * Reads the whole definition of the schema as the user sees it; the user becomes the user of
     * the service.
     */
    ModelInfo getModel(DFUser user, boolean ddlEditorRole, DFFeedback feedback);

    /**
     * @return the changes made, under the id of the operation
     */
    InvocationDescription performOperation(OperationDefinition op, DFFeedback feedback);

    /**
     * Performs the operations in order; a later one may use what an earlier one made.
     *
     * @return the changes made, under the id of each operation
     */
    InvocationDescription performOperations(List<OperationDefinition> ops, DFFeedback feedback);

    /**
     * @return whether performed operations are written to the log table
     */
    boolean isLoggingEnabled();

    /**
     * @return the schema's own attributes, without its items
     */
    SchemaInfo getSchemaInfo();

    /**
     * @return the user the model was last read for
     */
    String getUserName();

    List<ViewInfo> getViewsForUser(String dataTreeId, DFUser user, SharingPrivilege privilege);

    /**
     * @return the views of every data tree, by data tree id
     */
    Map<String, List<? extends ViewInfo>> getViewsForUser(DFUser user, SharingPrivilege privilege);

    /**
     * @return the view with its configuration
     */
    ViewConfigInfo getFullView(ViewInfo view);

    List<QueryInfo> getQueriesForUser(String dataTreeId, DFUser user, SharingPrivilege privilege);

    /**
     * @param fieldIds the fields of the entity whose lists are asked for
     */
    List<ListInfo> getListsForUser(String entityId, String idFieldId, List<String> fieldIds, DFUser user,
            SharingPrivilege privilege);

    /**
     * @param parentId the data tree, or the schema for the schema scripts
     */
    List<ScriptInfo> getScriptsForUser(String parentId, DFUser user, SharingPrivilege privilege);

    List<ExportTemplateInfo> getExportTemplatesForUser(String dataTreeId, DFUser user, SharingPrivilege privilege);

    List<PythonScriptInfo> getPythonScriptsForUser(String dataTreeId, DFUser user, SharingPrivilege privilege);

    /**
     * @return the structures stored under the hash
     */
    List<StructureIdMappingInfo> getMatchingStructures(String structureHash);

    /**
     * @return the structure, or null
     */
    StructureIdMappingInfo getStructureById(String id);

    /**
     * Stores a new structure; getMatchingStructures looks structures up by their hash.
     */
    void addStructure(StructureIdMappingInfo structure);

    /**
     * @return the item of the user and type, or null
     */
    ConnectCustomItemInfo getConnectCustomItem(String username, String type);

    /**
     * There is one item per user and type, so add only where getConnectCustomItem returns null;
     * where it returns an item, update that item instead.
     */
    void addConnectCustomItem(ConnectCustomItemInfo item);

    void updateConnectCustomItem(ConnectCustomItemInfo item);

    /**
     * Each key names its user and holds only a hash of the key.
     */
    List<ApiKeyInfo> getApiKeys();

    void createApiKey(ApiKeyInfo key);

    void updateApiKey(ApiKeyInfo key);

    void deleteApiKey(String id);
}
