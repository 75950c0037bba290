/*
 * Implements the schema's DDL service over JDBC, with XML in the DATA columns as the stored form
 * of every DTO. Writes go through the inner Store, which each batch of OperationDefinitions gets
 * as its context, so later operations can read earlier results. Reads of user items load the whole
 * sharing table once per call, keep the rows the user owns or is granted, and rebuild each DTO
 * with a computed sharing code. getModel reads IJC_ITEMS in ITEM_INDEX order and attaches fields,
 * lists, views, queries and scripts to their parents. userName is set only by getModel and is
 * stamped on every InvocationDescription and log row, so it is null before the first getModel
 * call.
 */
package com.im.ijcs.impl.ddl;

import com.chemaxon.ijc.db.dao.schema.api.IjcLoggingDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.ddl.DBItemsCache;
import com.im.commons.progress.DFFeedback;
import com.im.commons.sharing.DFSharing;
import com.im.commons.sharing.GrantedSharingPrivilege;
import com.im.commons.sharing.SharingPrivilege;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.DDLService;
import com.im.ijcs.api.ddl.ImplTypeInfoProvider;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.ApiKeyInfo;
import com.im.ijcs.api.ddl.dto.ConnectCustomItemInfo;
import com.im.ijcs.api.ddl.dto.DataTreeInfo;
import com.im.ijcs.api.ddl.dto.EntityInfo;
import com.im.ijcs.api.ddl.dto.ExportTemplateInfo;
import com.im.ijcs.api.ddl.dto.FieldInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.InvocationDescription;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ListInfo;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription.PhysicalType;
import com.im.ijcs.api.ddl.dto.ModelInfo;
import com.im.ijcs.api.ddl.dto.PythonScriptInfo;
import com.im.ijcs.api.ddl.dto.QueryInfo;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;
import com.im.ijcs.api.ddl.dto.SchemaInfo;
import com.im.ijcs.api.ddl.dto.ScriptInfo;
import com.im.ijcs.api.ddl.dto.StructureIdMappingInfo;
import com.im.ijcs.api.ddl.dto.UserItemInfo;
import com.im.ijcs.api.ddl.dto.ViewConfigInfo;
import com.im.ijcs.api.ddl.dto.ViewInfo;
import com.im.ijcs.api.util.DFUser;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import javax.sql.DataSource;
import org.openide.util.Lookup;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.core.GrantedAuthority;

/**
 * The DDL service of one schema on the metadata tables of its database (IJC_SCHEMA, IJC_ITEMS,
 * IJC_CUSTOM_ITEMS, IJC_CUSTOM_ITEMS_SHARING). Entities, fields, relationships, data trees and
 * scripts are rows of IJC_ITEMS; views, queries, lists, export templates and python scripts rows of
 * IJC_CUSTOM_ITEMS; each holds its DTO as XML. The sharing of a user item is its rows in
 * IJC_CUSTOM_ITEMS_SHARING. IJC_VIEWS is only the empty table that the upgrade to 5.12 leaves.
 */
public class DDLServiceImpl implements DDLService {

    private static final String ITEMS = "IJC_ITEMS";
    private static final String CUSTOM_ITEMS = "IJC_CUSTOM_ITEMS";
    /**
     * Rows whose XML has 4000 or more characters get a null DATA_STR; DATA always holds the full
     * XML.
     */
    private static final int DATA_STR_LENGTH = 4000;

    /** The IJC_ITEMS types of the items of the Connect backend, which are not in the model. */
    private static final String STRUCTURE = "STRUCTURE";
    private static final String API_KEY = "API_KEY";
    private static final String CONNECT_ITEM = "CONNECT_ITEM";
    /**
     * getModel takes rows of this type out before unmarshalling and keeps each row's DATA as the
     * restriction value under the row id.
     */
    private static final String VISIBILITY = "VISIBILITY";

    /** The DTO classes of the item types; FIELD may be a subclass chosen by ImplTypeInfoProvider. */
    private static final Map<PhysicalType, Class<? extends ItemPersistentInfo>> CLASSES = new HashMap<>();

    static {
        // SCHEMA has no entry, so unmarshallItem returns null for it; the schema row lives in
        // IJC_SCHEMA and is read by readSchemaInfo.
        CLASSES.put(PhysicalType.ENTITY, EntityInfo.class);
        CLASSES.put(PhysicalType.FIELD, FieldInfo.class);
        CLASSES.put(PhysicalType.RELATIONSHIP, RelationshipInfo.class);
        CLASSES.put(PhysicalType.DATATREE, DataTreeInfo.class);
        CLASSES.put(PhysicalType.SCRIPT, ScriptInfo.class);
        CLASSES.put(PhysicalType.QUERY, QueryInfo.class);
        CLASSES.put(PhysicalType.LIST, ListInfo.class);
        CLASSES.put(PhysicalType.EXPORT_TEMPLATE, ExportTemplateInfo.class);
        CLASSES.put(PhysicalType.PYTHON_SCRIPT, PythonScriptInfo.class);
        // VIEW maps to the full form so a stored view keeps its config; readViews reduces it to
        // the short form.
        CLASSES.put(PhysicalType.VIEW, ViewConfigInfo.class);
    }

    private final String schemaId;
    private final DatabasePlatformX platform;
    private boolean loggingEnabled;
    /**
     * Used only when the schema row is created or missing; a later change does not rename an
     * existing row.
     */
    private String schemaName;
    /**
     * Written by getModel and read by performOperations and getUserName; volatile makes the last
     * write visible to other threads.
     */
    private volatile String userName;

    public DDLServiceImpl(String schemaId, DatabasePlatformX platform) {
        this.schemaId = schemaId;
        this.platform = platform;
    }

    public void setLoggingEnabled(boolean loggingEnabled) {
        this.loggingEnabled = loggingEnabled;
    }

    /**
     * @param schemaName the name a schema gets when its row is first written
     */
    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    @Override
    public boolean isLoggingEnabled() {
        return loggingEnabled;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    private JdbcTemplate jdbc() {
        return platform.getJdbcTemplate();
    }

    // ---- operations

    @Override
    public InvocationDescription performOperation(OperationDefinition op, DFFeedback feedback) {
        // A single operation runs as a batch of one, with its own Store and InvocationDescription.
        return performOperations(List.of(op), feedback);
    }

    @Override
    public InvocationDescription performOperations(List<OperationDefinition> ops, DFFeedback feedback) {
        InvocationDescription result = new InvocationDescription(userName);
        // One Store per batch, so each operation can read the results of the earlier operations of
        // the same batch through getChanges.
        Store store = new Store(result);
        for (OperationDefinition op : ops) {
            // Taken before perform, so the logged duration covers only this operation.
            long start = System.currentTimeMillis();
            // Results go under the operation id before the next operation runs; an exception from
            // perform ends the batch and skips logging for that operation.
            result.addOperationResults(op.getID(), op.perform(store));
            // Logging is skipped only for the operation named dropMetaDataTables; every other
            // operation writes one row with a fresh UUID, its start time and its duration.
            if (loggingEnabled && !"dropMetaDataTables".equals(op.getName())) {
                IjcLoggingDao log = IjcSchemaDaoFactory.getInstance().createIjcLoggingDao(platform);
                log.logInvocation(UUID.randomUUID().toString(), System.currentTimeMillis() - start, new Timestamp(start),
                        op.getName(), userName, schemaId);
            }
        }
        return result;
    }

    /**
     * The store the operations of one batch work on.
     */
    private final class Store implements OperationDefinition.Context {

        /**
         * The results of the batch so far, shared with performOperations.
         */
        private final InvocationDescription done;

        Store(InvocationDescription done) {
            this.done = done;
        }

        @Override
        public List<ModelChangeDescription> getChanges(String operationId) {
            // Only operations already run in this batch have an entry; an id of a later or unknown
            // operation throws.
            List<ModelChangeDescription> changes = done.getResults().get(operationId);
            if (changes == null) {
                throw new IllegalArgumentException("Operation " + operationId + " was not performed before");
            }
            return changes;
        }

        @Override
        public void executeDDL(String sql) {
            platform.executeDDL(sql, true);
        }

        @Override
        public DataSource getDataSource() {
            return platform.getDataSource();
        }

        @Override
        public void insertItem(PhysicalType type, String parentId, ItemPersistentInfo item) {
            // Creates the IJC_SCHEMA row on first insert, so items are never stored for a schema
            // without one.
            ensureSchemaRow();
            String xml = InfoUtils.marshall(item);
            // User items go to IJC_CUSTOM_ITEMS with the parent in ITEM_ID and the owner in its
            // own column; the item must be a UserItemInfo or the cast throws ClassCastException.
            if (isCustomItem(type)) {
                jdbc().update("INSERT INTO IJC_CUSTOM_ITEMS (SCHEMA_ID, ID, ITEM_ID, GENERIC_TYPE, OWNER, DATA, DATA_STR, DATA_LEN)"
                        + " VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                        schemaId, item.getId(), parentId, type.name(), ((UserItemInfo) item).getOwner(), xml, dataStr(xml),
                        xml.length());
            } else {
                // Every other type goes to IJC_ITEMS at the next ITEM_INDEX, which fixes its place
                // in getModel's order.
                insertItemRow(item.getId(), parentId, type.name(), xml);
            }
        }

        @Override
        public void updateItem(PhysicalType type, String parentId, ItemPersistentInfo item) {
            String xml = InfoUtils.marshall(item);
            int n;
            // The schema is marshalled again from a new SchemaInfo built from its attributes, with
            // props taken through getXAttributes, so null props are written as an empty list;
            // SCHEMA_NAME is updated with it.
            if (type == PhysicalType.SCHEMA) {
                // After ensureSchemaRow a row for the schema id exists, so this UPDATE matches at
                // least one row and n is not 0.
                ensureSchemaRow();
                SchemaInfo schema = (SchemaInfo) item;
                n = jdbc().update("UPDATE IJC_SCHEMA SET SCHEMA_NAME = ?, DATA = ? WHERE SCHEMA_ID = ?",
                        schema.getName(), InfoUtils.marshall(new SchemaInfo(schema.getId(), schema.getName(),
                                schema.getDescription(), schema.getPerformanceMode(), schema.getXAttributes())), schemaId);
            } else if (isCustomItem(type)) {
                n = jdbc().update("UPDATE IJC_CUSTOM_ITEMS SET ITEM_ID = ?, OWNER = ?, DATA = ?, DATA_STR = ?, DATA_LEN = ?"
                        + " WHERE SCHEMA_ID = ? AND ID = ?",
                        parentId, ((UserItemInfo) item).getOwner(), xml, dataStr(xml), xml.length(), schemaId, item.getId());
            } else {
                n = jdbc().update("UPDATE IJC_ITEMS SET PARENT_ID = ?, DATA = ? WHERE SCHEMA_ID = ? AND ID = ?",
                        parentId, xml, schemaId, item.getId());
            }
            // Zero rows means the id is not stored in this schema; the update never turns into an
            // insert.
            if (n == 0) {
                throw new IllegalArgumentException("No stored " + type + " " + item.getId());
            }
        }

        @Override
        public boolean deleteItem(String itemId) {
            // The item and everything below it are collected first, so deletion does not depend on
            // the order of parents and children.
            Set<String> ids = new HashSet<>();
            collectWithChildren(itemId, ids);
            boolean found = false;
            for (String id : ids) {
                // Each id is tried in both tables, since a custom item can hang under an IJC_ITEMS
                // row; found is true once any row of either table is deleted.
                found |= jdbc().update("DELETE FROM IJC_ITEMS WHERE SCHEMA_ID = ? AND ID = ?", schemaId, id) > 0;
                found |= jdbc().update("DELETE FROM IJC_CUSTOM_ITEMS WHERE SCHEMA_ID = ? AND ID = ?", schemaId, id) > 0;
                // Sharing rows are removed for every collected id but do not count toward found.
                jdbc().update("DELETE FROM IJC_CUSTOM_ITEMS_SHARING WHERE SCHEMA_ID = ? AND CUSTOM_ITEM_ID = ?", schemaId, id);
            }
            return found;
        }

        @Override
        public ItemPersistentInfo readItem(String itemId) {
            // The schema id reads the IJC_SCHEMA row, which is neither an item nor a custom item.
            if (schemaId.equals(itemId)) {
                return readSchemaInfo();
            }
            // Loads the whole sharing table for one item so a returned user item carries its
            // sharing code.
            return DDLServiceImpl.this.readItem(itemId, loadSharing());
        }

        @Override
        public void setSharing(String itemId, DFSharing sharing) {
            // Replaces rather than merges: existing grants are deleted, then one row is inserted
            // per privilege, so an empty sharing leaves the item unshared.
            jdbc().update("DELETE FROM IJC_CUSTOM_ITEMS_SHARING WHERE SCHEMA_ID = ? AND CUSTOM_ITEM_ID = ?", schemaId, itemId);
            for (GrantedSharingPrivilege p : sharing.getPrivileges()) {
                jdbc().update("INSERT INTO IJC_CUSTOM_ITEMS_SHARING (SCHEMA_ID, CUSTOM_ITEM_ID, AUTHORITY, PRIV) VALUES (?, ?, ?, ?)",
                        schemaId, itemId, p.getAuthority().getAuthority(), p.getPrivilege().name());
            }
        }

        @Override
        public void deleteSchema() {
            // Deletes only this schema's rows, in the order sharing, custom items, items and last
            // the schema row; the tables themselves stay.
            for (String table : new String[]{"IJC_CUSTOM_ITEMS_SHARING", CUSTOM_ITEMS, ITEMS, "IJC_SCHEMA"}) {
                jdbc().update("DELETE FROM " + table + " WHERE SCHEMA_ID = ?", schemaId);
            }
        }

        @Override
        public void dropMetaDataTables() {
            IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform).dropDatabaseArtifacts();
        }
    }

    private static boolean isCustomItem(PhysicalType type) {
        // The types stored in IJC_CUSTOM_ITEMS; every other type, scripts included, lives in
        // IJC_ITEMS.
        return type == PhysicalType.VIEW || type == PhysicalType.QUERY || type == PhysicalType.LIST || type == PhysicalType.EXPORT_TEMPLATE
                || type == PhysicalType.PYTHON_SCRIPT;
    }

    private static String dataStr(String xml) {
        // Example: XML of 3999 characters is kept; 4000 or more gives null.
        return xml.length() < DATA_STR_LENGTH ? xml : null;
    }

    private void insertItemRow(String id, String parentId, String type, String xml) {
        // One past the schema's highest index, or 1 when the schema has no rows yet, because
        // COALESCE turns the empty MAX into 0.
        Integer index = jdbc().queryForObject("SELECT COALESCE(MAX(ITEM_INDEX), 0) + 1 FROM IJC_ITEMS WHERE SCHEMA_ID = ?",
                Integer.class, schemaId);
        jdbc().update("INSERT INTO IJC_ITEMS (SCHEMA_ID, ID, PARENT_ID, ITEM_TYPE, DATA, ITEM_INDEX) VALUES (?, ?, ?, ?, ?, ?)",
                schemaId, id, parentId, type, xml, index);
    }

    /**
     * Adds the row of the schema to IJC_SCHEMA when it has none yet.
     */
    private void ensureSchemaRow() {
        Integer n = jdbc().queryForObject("SELECT COUNT(*) FROM IJC_SCHEMA WHERE SCHEMA_ID = ?", Integer.class, schemaId);
        if (n == 0) {
            // A new row gets the configured name, NORMAL mode and no description or props; if
            // setSchemaName was never called the name is null.
            SchemaInfo s = new SchemaInfo(schemaId, schemaName, null, SchemaInfo.PerformanceMode.NORMAL, null);
            jdbc().update("INSERT INTO IJC_SCHEMA (SCHEMA_ID, SCHEMA_NAME, DATA) VALUES (?, ?, ?)", schemaId, schemaName,
                    InfoUtils.marshall(s));
        }
    }

    /**
     * Adds the id and the ids of every item stored below it.
     */
    private void collectWithChildren(String id, Set<String> ids) {
        // add returns false for an id already collected, which stops cycles and repeated subtrees.
        if (!ids.add(id)) {
            return;
        }
        List<String> children = new ArrayList<>();
        // Children come from both tables: IJC_ITEMS rows by PARENT_ID and IJC_CUSTOM_ITEMS rows by
        // ITEM_ID, so a data tree collects its scripts, views and queries, and then their children
        // in turn.
        children.addAll(jdbc().queryForList("SELECT ID FROM IJC_ITEMS WHERE SCHEMA_ID = ? AND PARENT_ID = ?",
                String.class, schemaId, id));
        children.addAll(jdbc().queryForList("SELECT ID FROM IJC_CUSTOM_ITEMS WHERE SCHEMA_ID = ? AND ITEM_ID = ?",
                String.class, schemaId, id));
        for (String child : children) {
            collectWithChildren(child, ids);
        }
    }

    // ---- sharing

    /**
     * @return item id to its granted privileges ("AUTHORITY PRIV")
     */
    private Map<String, Set<String>> loadSharing() {
        Map<String, Set<String>> sharing = new HashMap<>();
        jdbc().query("SELECT CUSTOM_ITEM_ID, AUTHORITY, PRIV FROM IJC_CUSTOM_ITEMS_SHARING WHERE SCHEMA_ID = ?",
                rs -> {
                    // Each grant is kept as the authority, a space and the privilege name, e.g.
                    // "ROLE_A READ", which is the form isVisible and sharingCode match against.
                    sharing.computeIfAbsent(rs.getString(1), k -> new HashSet<>()).add(rs.getString(2) + " " + rs.getString(3));
                }, schemaId);
        return sharing;
    }

    /**
     * @return 1 when shared for READ, plus 2 when shared for COPY
     */
    private static int sharingCode(Set<String> granted) {
        // Example: grants "A READ", "B COPY" and "C READ" give 1 | 2 = 3; null or no grants give
        // 0.
        int code = 0;
        if (granted != null) {
            for (String g : granted) {
                // Matched by suffix, so the authority does not matter; privileges other than READ
                // and COPY add nothing.
                if (g.endsWith(" " + SharingPrivilege.READ.name())) {
                    code |= 1;
                } else if (g.endsWith(" " + SharingPrivilege.COPY.name())) {
                    code |= 2;
                }
            }
        }
        return code;
    }

    /**
     * @return whether the user owns the item or has one of the roles it is shared with for the privilege
     */
    private static boolean isVisible(String owner, Set<String> granted, DFUser user, SharingPrivilege privilege) {
        // The owner sees the item whatever its sharing; a null owner matches no user with a
        // non-null name.
        if (user.getUsername().equals(owner)) {
            return true;
        }
        if (granted != null) {
            // Needs the exact authority and privilege string: a COPY grant does not make an item
            // visible when READ is asked, and a READ grant does not when COPY is asked.
            for (GrantedAuthority role : user.getRoles()) {
                if (granted.contains(role.getAuthority() + " " + privilege.name())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the DTO with the sharing code of its stored sharing
     */
    @SuppressWarnings("unchecked")
    private static <T extends UserItemInfo> T withSharing(T item, Map<String, Set<String>> sharing) {
        // An item without grants gets code 0.
        int code = sharingCode(sharing.get(item.getId()));
        // UserItemInfo declares no updateBuilder, so each type is rebuilt through its own builder;
        // a type not listed here comes back unchanged with its stored sharing code.
        if (item instanceof QueryInfo) {
            return (T) ((QueryInfo) item).updateBuilder().setSharing(code).build();
        } else if (item instanceof ListInfo) {
            return (T) ((ListInfo) item).updateBuilder().setSharing(code).build();
        } else if (item instanceof ExportTemplateInfo) {
            return (T) ((ExportTemplateInfo) item).updateBuilder().setSharing(code).build();
        } else if (item instanceof PythonScriptInfo) {
            return (T) ((PythonScriptInfo) item).updateBuilder().setSharing(code).build();
        } else if (item instanceof ScriptInfo) {
            return (T) ((ScriptInfo) item).updateBuilder().setSharing(code).build();
        } else if (item instanceof ViewConfigInfo) {
            return (T) ((ViewConfigInfo) item).updateBuilder().setSharing(code).build();
        } else if (item instanceof ViewInfo) {
            return (T) ((ViewInfo) item).updateBuilder().setSharing(code).build();
        }
        return item;
    }

    // ---- reading

    /**
     * @return the stored item of any kind, or null
     */
    private ItemPersistentInfo readItem(String itemId, Map<String, Set<String>> sharing) {
        // IJC_ITEMS is tried first and IJC_CUSTOM_ITEMS only when it has no row, so the first
        // table with the id wins.
        List<ItemPersistentInfo> found = jdbc().query("SELECT ITEM_TYPE, DATA FROM IJC_ITEMS WHERE SCHEMA_ID = ? AND ID = ?",
                (rs, i) -> unmarshallItem(rs.getString(1), rs.getString(2)), schemaId, itemId);
        if (found.isEmpty()) {
            found = jdbc().query("SELECT GENERIC_TYPE, DATA FROM IJC_CUSTOM_ITEMS WHERE SCHEMA_ID = ? AND ID = ?",
                    (rs, i) -> unmarshallItem(rs.getString(1), rs.getString(2)), schemaId, itemId);
        }
        // A row of a type unmarshallItem does not map, such as STRUCTURE or API_KEY, gives null
        // rather than an error.
        if (found.isEmpty() || found.get(0) == null) {
            return null;
        }
        ItemPersistentInfo item = found.get(0);
        // Only user items get a recomputed sharing code; entities, fields and the like come back
        // as stored.
        return item instanceof UserItemInfo ? withSharing((UserItemInfo) item, sharing) : item;
    }

    /**
     * @return the DTO of a row of IJC_ITEMS or IJC_CUSTOM_ITEMS, null for a type that is no model item
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ItemPersistentInfo unmarshallItem(String type, String xml) {
        PhysicalType t;
        try {
            // A type name that is no PhysicalType constant gives null instead of an exception.
            t = PhysicalType.valueOf(type);
        } catch (IllegalArgumentException ex) {
            return null;
        }
        Class<? extends ItemPersistentInfo> cls = CLASSES.get(t);
        // A known type without a DTO class, such as SCHEMA, also gives null.
        if (cls == null) {
            return null;
        }
        ItemPersistentInfo item = InfoUtils.unmarshall(xml, cls);
        // Fields are first read as FieldInfo to learn their implType; the first
        // ImplTypeInfoProvider that names a class for it makes the same XML be unmarshalled again
        // as that class.
        if (item instanceof AbstractFieldInfo) {
            for (ImplTypeInfoProvider p : Lookup.getDefault().lookupAll(ImplTypeInfoProvider.class)) {
                Class special = p.getType(AbstractFieldInfo.class, ((AbstractFieldInfo) item).getImplType());
                if (special != null) {
                    return (ItemPersistentInfo) InfoUtils.unmarshall(xml, special);
                }
            }
        }
        return item;
    }

    /**
     * @return the short forms of the views under the data tree (all data trees when null) that the user sees
     */
    private List<ViewInfo> readViews(String dataTreeId, DFUser user, SharingPrivilege privilege) {
        List<ViewInfo> result = new ArrayList<>();
        // Views are read in full and reduced to the short form, so their config is dropped here;
        // getFullView reads it again.
        for (ViewConfigInfo v : readCustomItems(PhysicalType.VIEW, dataTreeId, user, privilege, ViewConfigInfo.class)) {
            result.add(ViewInfo.builder().setId(v.getId()).setParentItemId(v.getParentItemId()).setOwner(v.getOwner())
                    .setName(v.getName()).setDescription(v.getDescription()).setImplType(v.getImplType())
                    .setSharing(v.getSharing()).build());
        }
        return result;
    }

    /**
     * @return the user items of the type under the parent (all parents when null) that the user sees
     */
    private <T extends UserItemInfo> List<T> readCustomItems(PhysicalType type, String parentId, DFUser user,
            SharingPrivilege privilege, Class<T> cls) {
        Map<String, Set<String>> sharing = loadSharing();
        List<T> result = new ArrayList<>();
        // The ITEM_ID condition and its argument are added together, so placeholders and arguments
        // always match; rows come in ID order.
        jdbc().query("SELECT OWNER, DATA FROM IJC_CUSTOM_ITEMS WHERE SCHEMA_ID = ? AND GENERIC_TYPE = ?"
                + (parentId == null ? "" : " AND ITEM_ID = ?") + " ORDER BY ID",
                rs -> {
                    T item = cls.cast(unmarshallItem(type.name(), rs.getString(2)));
                    // Visibility uses the OWNER column rather than the owner inside the XML; one
                    // sharing map serves the whole query.
                    if (isVisible(rs.getString(1), sharing.get(item.getId()), user, privilege)) {
                        result.add(withSharing(item, sharing));
                    }
                },
                parentId == null ? new Object[]{schemaId, type.name()} : new Object[]{schemaId, type.name(), parentId});
        return result;
    }

    private SchemaInfo readSchemaInfo() {
        List<String> xml = jdbc().queryForList("SELECT DATA FROM IJC_SCHEMA WHERE SCHEMA_ID = ?", String.class, schemaId);
        // A missing row or null DATA gives a default schema with the configured name and NORMAL
        // mode, without writing it.
        if (xml.isEmpty() || xml.get(0) == null) {
            return new SchemaInfo(schemaId, schemaName, null, SchemaInfo.PerformanceMode.NORMAL, null);
        }
        return InfoUtils.unmarshall(xml.get(0), SchemaInfo.class);
    }

    @Override
    public SchemaInfo getSchemaInfo() {
        return readSchemaInfo();
    }

    @Override
    public ModelInfo getModel(DFUser user, boolean ddlEditorRole, DFFeedback feedback) {
        // Records the caller as the service's user name, stamped on later operation results and
        // logs.
        userName = user.getUsername();
        Map<String, Set<String>> sharing = loadSharing();

        Map<String, AbstractEntityInfo> entities = new LinkedHashMap<>();
        Map<String, List<AbstractFieldInfo>> fields = new HashMap<>();
        List<RelationshipInfo> relationships = new ArrayList<>();
        Map<String, DataTreeInfo> dataTrees = new LinkedHashMap<>();
        Map<String, List<ScriptInfo>> scripts = new HashMap<>();
        Map<String, String> restrictions = new LinkedHashMap<>();
        // Rows come in ITEM_INDEX order, which the LinkedHashMaps and lists keep for entities,
        // relationships and data trees.
        jdbc().query("SELECT ID, PARENT_ID, ITEM_TYPE, DATA FROM IJC_ITEMS WHERE SCHEMA_ID = ? ORDER BY ITEM_INDEX", rs -> {
            String parentId = rs.getString(2);
            // Visibility rows hold no item XML, so they are kept as raw strings and never
            // unmarshalled.
            if (VISIBILITY.equals(rs.getString(3))) {
                restrictions.put(rs.getString(1), rs.getString(4));
                return;
            }
            // Rows of other types, such as structures or API keys, unmarshall to null and fall
            // through every branch.
            ItemPersistentInfo item = unmarshallItem(rs.getString(3), rs.getString(4));
            if (item instanceof AbstractEntityInfo) {
                entities.put(item.getId(), (AbstractEntityInfo) item);
            } else if (item instanceof AbstractFieldInfo) {
                // Fields are grouped by PARENT_ID, the id of their entity.
                fields.computeIfAbsent(parentId, k -> new ArrayList<>()).add((AbstractFieldInfo) item);
            } else if (item instanceof RelationshipInfo) {
                relationships.add((RelationshipInfo) item);
            } else if (item instanceof DataTreeInfo) {
                dataTrees.put(item.getId(), (DataTreeInfo) item);
            } else if (item instanceof ScriptInfo) {
                ScriptInfo s = (ScriptInfo) item;
                // Scripts are the only IJC_ITEMS rows filtered for READ here; they are grouped by
                // PARENT_ID, the schema id for schema scripts and a data tree id for the others.
                if (isVisible(s.getOwner(), sharing.get(s.getId()), user, SharingPrivilege.READ)) {
                    scripts.computeIfAbsent(parentId, k -> new ArrayList<>()).add(withSharing(s, sharing));
                }
            }
        }, schemaId);

        Map<String, List<ListInfo>> lists = new HashMap<>();
        // Lists are read for every parent at once, then grouped by the field they hang on.
        for (ListInfo l : readCustomItems(PhysicalType.LIST, null, user, SharingPrivilege.READ, ListInfo.class)) {
            lists.computeIfAbsent(l.getParentItemId(), k -> new ArrayList<>()).add(l);
        }
        Map<String, List<QueryInfo>> queries = new HashMap<>();
        for (QueryInfo q : readCustomItems(PhysicalType.QUERY, null, user, SharingPrivilege.READ, QueryInfo.class)) {
            queries.computeIfAbsent(q.getParentItemId(), k -> new ArrayList<>()).add(q);
        }
        Map<String, List<ViewInfo>> views = new HashMap<>();
        for (ViewInfo v : readViews(null, user, SharingPrivilege.READ)) {
            views.computeIfAbsent(v.getParentItemId(), k -> new ArrayList<>()).add(v);
        }

        List<AbstractEntityInfo> entityList = new ArrayList<>();
        for (AbstractEntityInfo e : entities.values()) {
            // An entity's lists are those of its fields, in field order; lists whose field belongs
            // to no entity are left out.
            List<AbstractFieldInfo> entityFields = fields.getOrDefault(e.getId(), List.of());
            List<ListInfo> entityLists = new ArrayList<>();
            for (AbstractFieldInfo f : entityFields) {
                entityLists.addAll(lists.getOrDefault(f.getId(), List.of()));
            }
            entityList.add(e.withItems(entityFields, entityLists));
        }
        List<DataTreeInfo> dataTreeList = new ArrayList<>();
        for (DataTreeInfo dt : dataTrees.values()) {
            dataTreeList.add(dt.withItems(views.getOrDefault(dt.getId(), List.of()), queries.getOrDefault(dt.getId(), List.of()),
                    scripts.getOrDefault(dt.getId(), List.of())));
        }
        // Schema-level scripts are those whose PARENT_ID is the schema id.
        SchemaInfo schema = readSchemaInfo().withItems(entityList, relationships, dataTreeList,
                scripts.getOrDefault(schemaId, List.of()), new SchemaInfo.VisibilityRestrictions(restrictions));

        // Case-insensitive, so names differing only in case count once; any table of the default
        // schema whose name starts with IJC_ in any case is included.
        Set<String> metaTables = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String t : platform.getTableNames(platform.getDefaultSchemaName())) {
            if (t.toUpperCase().startsWith("IJC_")) {
                metaTables.add(t);
            }
        }
        return new ModelInfo(schema, platform.getDBInfo(), metaTables, new DBItemsCache(platform), false);
    }

    // ---- user items

    @Override
    public List<ViewInfo> getViewsForUser(String dataTreeId, DFUser user, SharingPrivilege privilege) {
        return readViews(dataTreeId, user, privilege);
    }

    @Override
    public Map<String, List<? extends ViewInfo>> getViewsForUser(DFUser user, SharingPrivilege privilege) {
        // Groups by data tree id, keeping the views in ID order; the copy widens the value type to
        // List<? extends ViewInfo>.
        Map<String, List<ViewInfo>> byTree = new LinkedHashMap<>();
        for (ViewInfo v : readViews(null, user, privilege)) {
            byTree.computeIfAbsent(v.getParentItemId(), k -> new ArrayList<>()).add(v);
        }
        return new LinkedHashMap<>(byTree);
    }

    @Override
    public ViewConfigInfo getFullView(ViewInfo view) {
        // Only the config is taken from storage; every other value comes from the passed ViewInfo,
        // so changes a caller made to it carry into the result.
        List<String> data = jdbc().queryForList("SELECT DATA FROM IJC_CUSTOM_ITEMS WHERE SCHEMA_ID = ? AND ID = ? AND GENERIC_TYPE = ?",
                String.class, schemaId, view.getId(), PhysicalType.VIEW.name());
        if (data.isEmpty()) {
            throw new IllegalArgumentException("No stored view " + view.getId());
        }
        return ViewConfigInfo.fromViewInfo(view).setConfig(InfoUtils.unmarshall(data.get(0), ViewConfigInfo.class).getConfig()).build();
    }

    @Override
    public List<QueryInfo> getQueriesForUser(String dataTreeId, DFUser user, SharingPrivilege privilege) {
        return readCustomItems(PhysicalType.QUERY, dataTreeId, user, privilege, QueryInfo.class);
    }

    @Override
    public List<ListInfo> getListsForUser(String entityId, String idFieldId, List<String> fieldIds, DFUser user,
            SharingPrivilege privilege) {
        List<ListInfo> result = new ArrayList<>();
        // Every list the user sees is read, then only those hanging on a field in fieldIds are
        // kept, in ID order.
        for (ListInfo l : readCustomItems(PhysicalType.LIST, null, user, privilege, ListInfo.class)) {
            if (fieldIds.contains(l.getParentItemId())) {
                result.add(l);
            }
        }
        return result;
    }

    @Override
    public List<ScriptInfo> getScriptsForUser(String parentId, DFUser user, SharingPrivilege privilege) {
        Map<String, Set<String>> sharing = loadSharing();
        List<ScriptInfo> result = new ArrayList<>();
        // Scripts live in IJC_ITEMS, so they are read here by PARENT_ID in ITEM_INDEX order and
        // checked against the owner in their XML.
        jdbc().query("SELECT DATA FROM IJC_ITEMS WHERE SCHEMA_ID = ? AND PARENT_ID = ? AND ITEM_TYPE = ? ORDER BY ITEM_INDEX",
                rs -> {
                    ScriptInfo s = InfoUtils.unmarshall(rs.getString(1), ScriptInfo.class);
                    if (isVisible(s.getOwner(), sharing.get(s.getId()), user, privilege)) {
                        result.add(withSharing(s, sharing));
                    }
                }, schemaId, parentId, PhysicalType.SCRIPT.name());
        return result;
    }

    @Override
    public List<ExportTemplateInfo> getExportTemplatesForUser(String dataTreeId, DFUser user, SharingPrivilege privilege) {
        return readCustomItems(PhysicalType.EXPORT_TEMPLATE, dataTreeId, user, privilege, ExportTemplateInfo.class);
    }

    @Override
    public List<PythonScriptInfo> getPythonScriptsForUser(String dataTreeId, DFUser user, SharingPrivilege privilege) {
        return readCustomItems(PhysicalType.PYTHON_SCRIPT, dataTreeId, user, privilege, PythonScriptInfo.class);
    }

    // ---- items of the Connect backend, kept in IJC_ITEMS under types of their own

    private <T> List<T> readOwnItems(String type, String parentId, Class<T> cls) {
        // With a null parent every row of the type comes back, in ITEM_INDEX order; for these
        // types PARENT_ID holds a lookup key, the structure hash or the user name.
        return jdbc().query("SELECT DATA FROM IJC_ITEMS WHERE SCHEMA_ID = ? AND ITEM_TYPE = ?"
                + (parentId == null ? "" : " AND PARENT_ID = ?") + " ORDER BY ITEM_INDEX",
                (rs, i) -> InfoUtils.unmarshall(rs.getString(1), cls),
                parentId == null ? new Object[]{schemaId, type} : new Object[]{schemaId, type, parentId});
    }

    private void updateOwnItem(String type, String id, Object item) {
        // Also matches the type, so a row of another type with the same id is not overwritten;
        // zero rows throws.
        if (jdbc().update("UPDATE IJC_ITEMS SET DATA = ? WHERE SCHEMA_ID = ? AND ID = ? AND ITEM_TYPE = ?",
                InfoUtils.marshall(item), schemaId, id, type) == 0) {
            throw new IllegalArgumentException("No stored " + type + " " + id);
        }
    }

    @Override
    public List<StructureIdMappingInfo> getMatchingStructures(String structureHash) {
        // addStructure stores the hash in PARENT_ID, so this returns every structure with that
        // hash in ITEM_INDEX order.
        return readOwnItems(STRUCTURE, structureHash, StructureIdMappingInfo.class);
    }

    @Override
    public StructureIdMappingInfo getStructureById(String id) {
        List<String> xml = jdbc().queryForList("SELECT DATA FROM IJC_ITEMS WHERE SCHEMA_ID = ? AND ID = ? AND ITEM_TYPE = ?",
                String.class, schemaId, id, STRUCTURE);
        // Null when no row matches; otherwise the first row is used.
        return xml.isEmpty() ? null : InfoUtils.unmarshall(xml.get(0), StructureIdMappingInfo.class);
    }

    @Override
    public void addStructure(StructureIdMappingInfo structure) {
        // The hash goes into PARENT_ID, which getMatchingStructures queries.
        insertItemRow(structure.getId(), structure.getStructureHash(), STRUCTURE, InfoUtils.marshall(structure));
    }

    /**
     * @return the row id of the user's item of the type, or null
     */
    private String connectItemId(String username, String type) {
        // The type lives only in the XML, so each of the user's rows is unmarshalled to compare
        // it; rows of another type map to null.
        List<String> ids = jdbc().query("SELECT ID, DATA FROM IJC_ITEMS WHERE SCHEMA_ID = ? AND ITEM_TYPE = ? AND PARENT_ID = ?",
                (rs, i) -> type.equals(InfoUtils.unmarshall(rs.getString(2), ConnectCustomItemInfo.class).getType())
                        ? rs.getString(1) : null,
                schemaId, CONNECT_ITEM, username);
        // The first matching row in query order wins.
        for (String id : ids) {
            if (id != null) {
                return id;
            }
        }
        return null;
    }

    @Override
    public ConnectCustomItemInfo getConnectCustomItem(String username, String type) {
        // The first of the user's items with that type, in ITEM_INDEX order; null when none
        // matches.
        for (ConnectCustomItemInfo item : readOwnItems(CONNECT_ITEM, username, ConnectCustomItemInfo.class)) {
            if (type.equals(item.getType())) {
                return item;
            }
        }
        return null;
    }

    @Override
    public void addConnectCustomItem(ConnectCustomItemInfo item) {
        // The row id is a fresh random UUID; the user name goes into PARENT_ID, which the lookups
        // filter on.
        insertItemRow(UUID.randomUUID().toString(), item.getUsername(), CONNECT_ITEM, InfoUtils.marshall(item));
    }

    @Override
    public void updateConnectCustomItem(ConnectCustomItemInfo item) {
        // The row is found by user and type, because its id is the random UUID set at insert.
        String id = connectItemId(item.getUsername(), item.getType());
        if (id == null) {
            throw new IllegalArgumentException("No stored item " + item.getType() + " of " + item.getUsername());
        }
        updateOwnItem(CONNECT_ITEM, id, item);
    }

    @Override
    public List<ApiKeyInfo> getApiKeys() {
        // Every API key of the schema, of any user, in ITEM_INDEX order.
        return readOwnItems(API_KEY, null, ApiKeyInfo.class);
    }

    @Override
    public void createApiKey(ApiKeyInfo key) {
        // The user name goes into PARENT_ID.
        insertItemRow(key.getId(), key.getUsername(), API_KEY, InfoUtils.marshall(key));
    }

    @Override
    public void updateApiKey(ApiKeyInfo key) {
        updateOwnItem(API_KEY, key.getId(), key);
    }

    @Override
    public void deleteApiKey(String id) {
        // An id not stored as an API key deletes nothing; the type condition leaves other items
        // with the same id alone.
        jdbc().update("DELETE FROM IJC_ITEMS WHERE SCHEMA_ID = ? AND ID = ? AND ITEM_TYPE = ?", schemaId, id, API_KEY);
    }
}
