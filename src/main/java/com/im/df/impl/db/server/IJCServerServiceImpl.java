/*
 * Adapts a DDLService to the IJCServerService interface for one schema. Each public lookup asks
 * the service for the DTOs visible to a user and turns them into schema objects bound to the given
 * data tree or entity. The plain getters request SharingPrivilege.READ and the getAll variants
 * request SharingPrivilege.COPY; both go through one private helper per item kind. Structure,
 * custom item and API key lookups pass straight through. Instances are built by the nested
 * Provider, which takes both the DDL service and the schema from a DBSchemaImpl.
 */
package com.im.df.impl.db.server;

import com.chemaxon.dif.db.api.item.DBItemAbstractImpl;
import com.chemaxon.dif.db.api.list.ListImpl;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.spi.CapabilityProvider;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.im.commons.sharing.SharingPrivilege;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFExportTemplate;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFPythonScript;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;
import com.im.df.api.friend.server.IJCServerService;
import com.im.df.impl.db.DtoToSchema;
import com.im.df.impl.db.view.ViewImpl;
import com.im.ijcs.api.ddl.DDLService;
import com.im.ijcs.api.ddl.dto.ApiKeyInfo;
import com.im.ijcs.api.ddl.dto.ConnectCustomItemInfo;
import com.im.ijcs.api.ddl.dto.ExportTemplateInfo;
import com.im.ijcs.api.ddl.dto.ListInfo;
import com.im.ijcs.api.ddl.dto.PythonScriptInfo;
import com.im.ijcs.api.ddl.dto.QueryInfo;
import com.im.ijcs.api.ddl.dto.StructureIdMappingInfo;
import com.im.ijcs.api.ddl.dto.ViewInfo;
import com.im.ijcs.api.util.DFUser;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

final class IJCServerServiceImpl implements IJCServerService {

    /**
     * Source of all DTOs. Every public method delegates to it and nothing is cached here, so each
     * call makes a fresh request.
     */
    private final DDLService ddlService;
    private static final Logger LOG = Logger.getLogger(IJCServerServiceImpl.class.getName());
    /**
     * Used only to resolve data-tree ids in the cross-tree view lookup; the constructor rejects
     * null.
     */
    private final DFSchema schema;

    public IJCServerServiceImpl(DDLService ddlService, DFSchema schema) {
        this.ddlService = ddlService;
        this.schema = Preconditions.checkNotNull(schema, "schema");
    }

    /**
     * Fetches the view DTOs of one data tree on which the user holds the given privilege, then
     * converts them with viewInfosToDFViews.
     */
    private List<? extends DFView> getViewsForUserWithPrivilege(DFDataTree dataTree, DFUser user, SharingPrivilege privilege) {
        List<ViewInfo> infos = ddlService.getViewsForUser(dataTree.getId(), user, privilege);
        return viewInfosToDFViews(infos, dataTree, user);
    }

    /**
     * Builds an immutable list of ViewImpl objects in DTO order, each bound to the supplied data
     * tree. The last argument marks ownership: it is true only when the username equals the DTO's
     * owner exactly, so a null owner gives false rather than an exception.
     */
    private List<? extends DFView> viewInfosToDFViews(List<? extends ViewInfo> infos, DFDataTree dataTree, DFUser user) {
        ImmutableList.Builder<DFView> views = ImmutableList.builder();
        for (ViewInfo info : infos) {
            String owner = info.getOwner();
            ViewImpl view = ViewImpl.create(
                    info.getImplType(),
                    dataTree,
                    info.getId(),
                    info.getName(),
                    info.getDescription(),
                    info.getSharing(),
                    owner,
                    user.getUsername().equals(owner));
            views.add(view);
        }
        return views.build();
    }

    /**
     * Cross-tree variant: the service returns views grouped by data-tree id, and each id is
     * resolved against this schema's data trees. Groups whose id matches no data tree are dropped
     * silently. For example, a map with keys t1 and t2 where only t1 exists yields just t1's
     * views.
     */
    private List<? extends DFView> getViewsForUserWithPrivilege(DFUser user, SharingPrivilege sharingPrivilege) {
        ImmutableList.Builder<DFView> views = ImmutableList.builder();
        Map<? extends String, List<? extends ViewInfo>> viewsForUserMap = ddlService.getViewsForUser(user, sharingPrivilege);
        for (Map.Entry<? extends String, List<? extends ViewInfo>> viewsForUserEntry : viewsForUserMap.entrySet()) {
            DFDataTree dataTree = schema.getDataTrees().findItemById(viewsForUserEntry.getKey());
            if (dataTree != null) {
                views.addAll(viewInfosToDFViews(viewsForUserEntry.getValue(), dataTree, user));
            }
        }
        return views.build();
    }

    private List<DFList> getListsForUserWithPrivilege(DFEntity entity, DFUser user, SharingPrivilege privilege) {
        ImmutableList.Builder<DFList> lists = ImmutableList.builder();
        // The entity id, its id-field id and all field ids are sent with the request. Each
        // returned DTO is wrapped through ListImpl.createLazy with the current username.
        List<ListInfo> listInfos = ddlService
                .getListsForUser(entity.getId(), entity.getIdField().getId(), entity.getFields().getAllItemIds(), user, privilege);
        for (ListInfo dto : listInfos) {
            lists.add(ListImpl.createLazy(entity, dto, user.getUsername()));
        }
        return lists.build();
    }

    private List<DFQuery> getQueriesForUserWithPrivilege(DFDataTree dataTree, DFUser user, SharingPrivilege privilege) {
        // Collected into a mutable list, then returned as an unmodifiable view, so callers cannot
        // change the result.
        List<DFQuery> queries = Lists.newArrayList();
        for (QueryInfo qInfo : ddlService.getQueriesForUser(dataTree.getId(), user, privilege)) {
            queries.add(DtoToSchema.createQueryFromDTO(user.getUsername(), dataTree, qInfo, null));
        }
        return Collections.unmodifiableList(queries);
    }

    /**
     * READ-privilege views of one data tree; getAllViewsForUser asks for COPY instead.
     */
    @Override
    public List<? extends DFView> getViewsForUser(DFDataTree dataTree, DFUser user) {
        return getViewsForUserWithPrivilege(dataTree, user, SharingPrivilege.READ);
    }

    @Override
    public List<? extends DFView> getViewsForUser(DFUser user) {
        return getViewsForUserWithPrivilege(user, SharingPrivilege.READ);
    }

    @Override
    public List<? extends DFView> getAllViewsForUser(DFDataTree dataTree, DFUser user) {
        return getViewsForUserWithPrivilege(dataTree, user, SharingPrivilege.COPY);
    }

    @Override
    public List<DFList> getListsForUser(DFEntity entity, DFUser user) {
        return getListsForUserWithPrivilege(entity, user, SharingPrivilege.READ);
    }

    @Override
    public List<DFList> getAllListsForUser(DFEntity entity, DFUser user) {
        return getListsForUserWithPrivilege(entity, user, SharingPrivilege.COPY);
    }

    @Override
    public List<DFQuery> getQueriesForUser(DFDataTree dataTree, DFUser user) {
        return getQueriesForUserWithPrivilege(dataTree, user, SharingPrivilege.READ);
    }

    @Override
    public List<DFQuery> getAllQueriesForUser(DFDataTree dataTree, DFUser user) {
        return getQueriesForUserWithPrivilege(dataTree, user, SharingPrivilege.COPY);
    }

    /**
     * Only READ-privilege templates are fetched. If converting a DTO throws IllegalStateException,
     * it is logged at SEVERE and left out, so one bad template does not hide the rest. Any other
     * exception escapes and ends the whole call.
     */
    @Override
    public List<DFExportTemplate> getExportTemplatesForUser(DFDataTree dataTree, DFUser user) {
        List<DFExportTemplate> dfExportTemplates = Lists.newArrayList();
        for (ExportTemplateInfo exportTemplateInfo : ddlService.getExportTemplatesForUser(dataTree.getId(), user, SharingPrivilege.READ)) {
            try {
                dfExportTemplates.add(DtoToSchema.createExportTemplateFromDTO(user.getUsername(), dataTree, exportTemplateInfo));
            } catch (IllegalStateException e) {
                LOG.log(
                        Level.SEVERE,
                        "Problem while creating DFExportTemplate from info object, skipping item.",
                        e);
            }
        }
        return Collections.unmodifiableList(dfExportTemplates);
    }

    /**
     * Same skip-on-failure scheme as the export templates, but the log message names the user and
     * the data-tree id so the broken script can be found.
     */
    @Override
    public List<DFPythonScript> getPythonScriptsForUser(DFDataTree dataTree, DFUser user) {
        List<DFPythonScript> dfPythonScripts = Lists.newArrayList();
        for (PythonScriptInfo pythonScriptInfo : ddlService.getPythonScriptsForUser(dataTree.getId(), user, SharingPrivilege.READ)) {
            try {
                dfPythonScripts.add(DtoToSchema.createPythonScriptFromDTO(user.getUsername(), dataTree, pythonScriptInfo));
            } catch (IllegalStateException e) {
                LOG.log(
                        Level.SEVERE,
                        MessageFormat.format(
                                "Problem while creating DFPythonScript for user {0} and data tree {1} from info object, skipping item. ",
                                user.getUsername(), dataTree.getId()),
                        e);
            }
        }
        return Collections.unmodifiableList(dfPythonScripts);
    }

    /**
     * Pass-through lookups: the DTOs from the service are returned unchanged.
     */
    @Override
    public List<StructureIdMappingInfo> getMatchingStructures(String structureHash) {
        return ddlService.getMatchingStructures(structureHash);
    }

    @Override
    public StructureIdMappingInfo getStructureById(String id) {
        return ddlService.getStructureById(id);
    }

    @Override
    public ConnectCustomItemInfo getConnectCustomItem(String username, String type) {
        return ddlService.getConnectCustomItem(username, type);
    }

    @Override
    public List<ApiKeyInfo> getApiKeys() {
        return ddlService.getApiKeys();
    }

    /**
     * Capability factory. Only a DBSchemaImpl yields a service; it serves both as the source of
     * the DDL service and as the schema for data-tree lookups. Any other item type gets null.
     */
    public static final class Provider implements CapabilityProvider {

        @Override
        public IJCServerServiceImpl create(DBItemAbstractImpl item) {
            if (item instanceof DBSchemaImpl) {
                DBSchemaImpl dbSchema = (DBSchemaImpl) item;
                return new IJCServerServiceImpl(dbSchema.getDDLService(), dbSchema);
            }
            return null;
        }
    }

}
