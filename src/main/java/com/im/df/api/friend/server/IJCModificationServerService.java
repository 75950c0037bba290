package com.im.df.api.friend.server;

import com.im.commons.progress.DFFeedback;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.dml.DFExportTemplateContent;
import com.im.df.api.dml.DFPythonScriptContent;
import com.im.df.api.dml.DFTermExpression;
import com.im.ijcs.api.ddl.dto.ApiKeyInfo;
import com.im.ijcs.api.ddl.dto.ConnectCustomItemInfo;
import com.im.ijcs.api.ddl.dto.StructureIdMappingInfo;
import java.util.List;

/**
 * Creates, renames, shares and deletes user items of a schema for a server.
 */
public interface IJCModificationServerService extends DFCapability {

    /**
     * @param usedNames the names the new name must differ from
     * @return the id of the new list
     */
    String createDFList(DFField field, String newDFItemName, List<String> usedNames, String description,
            List<?> values, String owner, DFFeedback feedback);

    /**
     * Delete, rename and share take the item itself; deleteApiKey takes only an id.
     */
    void deleteDFItem(DFItem item, DFFeedback feedback);

    void renameDFItem(DFItem item, String newName, DFFeedback feedback);

    /**
     * Shares with every user, not with chosen ones.
     */
    void shareDFItemWithAll(DFItem item, DFFeedback feedback);

    /**
     * @return the id of the new query
     */
    String createDFQuery(DFDataTree dataTree, DFTermExpression expression, String newDFItemName, String description,
            String owner, DFFeedback feedback);

    /**
     * @return the id of the new export template
     */
    String createDFExportTemplate(DFDataTree dataTree, String name, String description, String owner,
            DFExportTemplateContent content);

    /**
     * @return the id of the new script
     */
    String createDFPythonScript(DFDataTree dataTree, String description, String owner, DFPythonScriptContent content);

    /**
     * Structure id mappings are only added here; IJCServerService reads them by hash or by id.
     */
    void addStructureIdMapping(StructureIdMappingInfo structure);

    void addConnectCustomItem(ConnectCustomItemInfo connectCustomItemInfo);

    /**
     * Connect custom items and API keys are changed through whole info objects; only API keys can
     * be deleted.
     */
    void updateConnectCustomItem(ConnectCustomItemInfo connectCustomItemInfo);

    void addApiKey(ApiKeyInfo apiKeyInfo);

    void updateApiKey(ApiKeyInfo apiKeyInfo);

    void deleteApiKey(String id);
}
