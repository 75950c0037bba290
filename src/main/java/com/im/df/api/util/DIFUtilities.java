package com.im.df.api.util;

import com.im.commons.progress.DFLockable;
import com.im.df.api.capabilities.DBFieldCapability;
import com.im.df.api.capabilities.DFDataEditCapability;
import com.im.df.api.capabilities.DFFieldDataTypeCapability;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFRelationship;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.dml.DFEntityDataProvider;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.dml.DFTerm;
import com.im.df.api.dml.DFTermExpression;
import com.im.df.api.dml.DFTermField;
import com.im.df.api.support.DFDataConvertor;
import com.im.df.api.support.DFEntityDataEvent;
import com.im.df.api.support.DFEntityDataListener;
import com.im.df.api.support.DFNewType;
import com.im.df.spi.friend.UserContextProvider;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.io.IOException;
import com.im.df.api.dml.DFPythonScriptContent;
import com.im.df.api.util.xml.XMLUtils;
import com.im.ijcs.api.ddl.dto.PythonScriptInfo;
import org.openide.util.lookup.Lookups;
import java.util.Set;
import java.util.TreeSet;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.db.ddl.DBForeignKeyInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.db.util.SchemaQualifiedName;
import org.openide.util.Lookup;

/**
 * Helpers on schema items.
 */
public final class DIFUtilities {

    private DIFUtilities() {
    }

    /**
     * @return the object itself if it is of the class, else its capability of the class, or null
     */
    public static <T> T findCapability(Object item, Class<T> cls) {
        if (cls.isInstance(item)) {
            return cls.cast(item);
        }
        if (item instanceof DFItem) {
            for (DFCapability c : ((DFItem) item).getCapabilities()) {
                if (cls.isInstance(c)) {
                    return cls.cast(c);
                }
            }
        }
        return null;
    }

    /**
     * @param userLock true for the lockable of the user's changes of the item, false for the
     * lockable of its definition
     */
    public static DFLockable getLockable(DFItem item, boolean userLock) {
        return userLock ? ((DBSchemaImpl) DFSchemas.find(item)).getUserLockable() : item.getLockable();
    }

    /**
     * @param o an item, an entity data provider or a vertex state of a result set
     * @return the lockable that guards changes of the object; the one of the result set for a
     * vertex state
     * @throws IllegalArgumentException for other objects
     */
    public static DFLockable getLockable(Object o) {
        if (o instanceof DFItem) {
            return ((DFItem) o).getLockable();
        } else if (o instanceof DFEntityDataProvider) {
            return ((DFEntityDataProvider) o).getLockable();
        } else if (o instanceof DFResultSet.VertexState) {
            return ((DFResultSet.VertexState) o).getResultSet().getLockable();
        }
        throw new IllegalArgumentException("No lockable for " + o);
    }

    /**
     * @return the name of the current user of the schema, from the first {@link UserContextProvider}
     * in the default lookup; null when there is none
     */
    public static String getIJCUsername(DFSchema schema) {
        UserContextProvider p = Lookup.getDefault().lookup(UserContextProvider.class);
        return p == null ? null : p.getUsername(schema);
    }

    /**
     * @return the convertor of the data type, from the {@link DFDataConvertorProvider}s in the
     * default lookup; null when none knows the type
     */
    public static DFDataConvertor findConvertorFor(Class<? extends DFFieldDataTypeCapability> type) {
        for (DFDataConvertorProvider p : Lookup.getDefault().lookupAll(DFDataConvertorProvider.class)) {
            DFDataConvertor c = p.findConvertorFor(type);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    /**
     * @return false if the entity has a {@link DFDataEditCapability} that forbids the change; true
     * when it has none
     */
    public static boolean isEntityDataEditable(DFEntity entity, DFDataEditCapability.Type type) {
        DFDataEditCapability cap = findCapability(entity, DFDataEditCapability.class);
        return cap == null || cap.isEditable(type);
    }

    /**
     * @return the field of the entity kept in the column (names compared ignoring case), or null
     */
    public static DFField fieldForColumn(DFEntity entity, String column) {
        for (DFField f : entity.getFields().getItems()) {
            DBFieldCapability db = findCapability(f, DBFieldCapability.class);
            if (db != null) {
                for (DBFieldCapability.DBColumn c : db.getColumns()) {
                    if (c.getColumnName().equalsIgnoreCase(column)) {
                        return f;
                    }
                }
            }
        }
        return null;
    }

    /**
     * @return the entity of the container that has a field of the id, or null
     */
    public static DFEntity findEntityByFieldID(DFContainer<DFEntity> entities, String fieldId) {
        for (DFEntity e : entities.getItems()) {
            if (e.getFields().findItemById(fieldId) != null) {
                return e;
            }
        }
        return null;
    }

    /**
     * @return the vertex of the entity in the subtree of the vertex (depth first, the vertex
     * itself first), or null
     */
    public static DFDataTree.Vertex findEntityInDataTree(DFDataTree.Vertex vertex, DFEntity entity) {
        if (vertex.getEntity().equals(entity)) {
            return vertex;
        }
        for (DFDataTree.Edge e : vertex.getEdges()) {
            DFDataTree.Vertex found = findEntityInDataTree(e.getDestination(), entity);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * @return the edges of all data trees of the schema that walk the relationship (either way)
     */
    public static List<DFDataTree.Edge> findUsages(DFRelationship rel) {
        List<DFDataTree.Edge> result = new ArrayList<DFDataTree.Edge>();
        for (DFDataTree dt : DFSchemas.find(rel).getDataTrees().getItems()) {
            collectEdges(dt.getRootVertex(), rel, result);
        }
        return result;
    }

    private static void collectEdges(DFDataTree.Vertex vertex, DFRelationship rel, List<DFDataTree.Edge> result) {
        for (DFDataTree.Edge e : vertex.getEdges()) {
            if (e.getRelationshipDir().getOwner().equals(rel)) {
                result.add(e);
            }
            collectEdges(e.getDestination(), rel, result);
        }
    }

    /**
     * @return the relationships of the schema that join by the field (as source or destination)
     */
    public static List<DFRelationship> findUsages(DFField field) {
        List<DFRelationship> result = new ArrayList<DFRelationship>();
        for (DFRelationship r : DFSchemas.find(field).getRelationships().getItems()) {
            DFRelationship.Direction f = r.getForward();
            if (field.equals(f.getSrcField()) || field.equals(f.getDestField())) {
                result.add(r);
            }
        }
        return result;
    }

    /**
     * @return the relationships of the schema that join by a field of the entity
     */
    public static List<DFRelationship> findUsagesInRelationships(DFEntity entity) {
        List<DFRelationship> result = new ArrayList<DFRelationship>();
        for (DFRelationship r : DFSchemas.find(entity).getRelationships().getItems()) {
            DFRelationship.Direction f = r.getForward();
            if (entity.equals(f.getSrcField().getEntity()) || entity.equals(f.getDestField().getEntity())) {
                result.add(r);
            }
        }
        return result;
    }

    /**
     * @return the fields of the entity that relationships join by
     */
    public static Set<DFField> findFieldsUsedInRelationships(DFEntity entity) {
        Set<DFField> result = new LinkedHashSet<DFField>();
        for (DFRelationship r : findUsagesInRelationships(entity)) {
            DFRelationship.Direction f = r.getForward();
            if (entity.equals(f.getSrcField().getEntity())) {
                result.add(f.getSrcField());
            }
            if (entity.equals(f.getDestField().getEntity())) {
                result.add(f.getDestField());
            }
        }
        return result;
    }

    /**
     * @return the direction of the relationship that starts at the entity (the forward one when
     * both do), or null when neither does
     */
    public static DFRelationship.Direction findDirectionFromOrigin(DFRelationship rel, DFEntity origin) {
        if (origin.equals(rel.getForward().getSrcField().getEntity())) {
            return rel.getForward();
        }
        if (origin.equals(rel.getReverse().getSrcField().getEntity())) {
            return rel.getReverse();
        }
        return null;
    }

    /**
     * @return the other direction of the same relationship
     */
    public static DFRelationship.Direction findOppositeDirection(DFRelationship.Direction dir) {
        return dir.isForward() ? dir.getOwner().getReverse() : dir.getOwner().getForward();
    }

    /**
     * @return the fields of the field operands of the expression and its sub-expressions
     */
    public static Iterable<DFField> findAllFieldsInExpression(DFTermExpression expr) {
        Set<DFField> result = new LinkedHashSet<DFField>();
        collectFields(expr, result);
        return result;
    }

    private static void collectFields(DFTermExpression expr, Set<DFField> result) {
        for (DFTerm t : expr.getOperands()) {
            if (t instanceof DFTermField) {
                result.add(((DFTermField) t).getField());
            } else if (t instanceof DFTermExpression) {
                collectFields((DFTermExpression) t, result);
            }
        }
    }

    /**
     * @return a listener that passes the events to the listener while it is reachable, and then
     * removes itself from the data provider at the next event
     */
    public static DFEntityDataListener weakEntityDataListener(DFEntityDataListener listener,
            DFEntityDataProvider provider) {
        return new WeakEntityDataListener(listener, provider);
    }

    private static final class WeakEntityDataListener implements DFEntityDataListener {

        private final WeakReference<DFEntityDataListener> ref;
        private final DFEntityDataProvider provider;

        WeakEntityDataListener(DFEntityDataListener listener, DFEntityDataProvider provider) {
            this.ref = new WeakReference<DFEntityDataListener>(listener);
            this.provider = provider;
        }

        private DFEntityDataListener get() {
            DFEntityDataListener l = ref.get();
            if (l == null) {
                provider.removeDFEntityDataListener(this);
            }
            return l;
        }

        @Override
        public void rowsAdded(DFEntityDataEvent evt) {
            DFEntityDataListener l = get();
            if (l != null) {
                l.rowsAdded(evt);
            }
        }

        @Override
        public void rowsDeleted(DFEntityDataEvent evt) {
            DFEntityDataListener l = get();
            if (l != null) {
                l.rowsDeleted(evt);
            }
        }

        @Override
        public void rowsUpdated(DFEntityDataEvent evt) {
            DFEntityDataListener l = get();
            if (l != null) {
                l.rowsUpdated(evt);
            }
        }
    }

    /**
     * @param forAddingExisting whether the type must be one that adds existing items
     * @return the new type of the given type name, or null
     */
    public static <T> DFNewType<T> findAppropriateNewType(List<DFNewType<T>> types, boolean forAddingExisting,
            String type) {
        for (DFNewType<T> nt : types) {
            if (type.equals(nt.getType()) && nt.isForAddingExistingItem() == forAddingExisting) {
                return nt;
            }
        }
        return null;
    }

    /**
     * @return the content of a python script read from its stored definition
     * @throws IllegalStateException when the stored content cannot be read
     */
    public static DFPythonScriptContent getPythonScriptContent(DFDataTree dataTree, PythonScriptInfo info) {
        try {
            return (DFPythonScriptContent) XMLUtils.loadBean(info.getPayload(), null, Lookups.fixed(dataTree.getSchema()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Which columns of a foreign key {@link #findForeignKey(DBSchemaImpl, SchemaQualifiedName, String[], FKSearchType)}
     * compares.
     */
    public enum FKSearchType {
        /** the referenced (primary key) columns */
        PK
    }

    /**
     * @return the default database schema of the schema
     */
    public static String getDefaultSchemaName(DFSchema schema) {
        return ((DBSchemaImpl) schema).getDefaultDBSchemaName();
    }

    /**
     * @param fkName the database schema and the name of the foreign key
     * @return the foreign key of that name among the tables of its database schema (names compared
     * ignoring case), or null
     */
    public static DBForeignKeyInfo findForeignKey(DBSchemaImpl schema, SchemaQualifiedName fkName) {
        String dbSchema = fkName.getSchema() == null ? schema.getDefaultDBSchemaName() : fkName.getSchema();
        for (String table : schema.getAllTableNames(dbSchema)) {
            DBTableInfo t = schema.getTableInfo(dbSchema, table);
            for (DBForeignKeyInfo fk : t == null ? List.<DBForeignKeyInfo>of() : t.getImportedFKInfo()) {
                if (fkName.getTable().equalsIgnoreCase(fk.getFkName())) {
                    return fk;
                }
            }
        }
        return null;
    }

    /**
     * @param table the table holding the foreign key
     * @param columns the columns to match (ignoring case and order)
     * @return the first foreign key of the table whose columns of the search type are the given ones,
     * or null
     */
    public static DBForeignKeyInfo findForeignKey(DBSchemaImpl schema, SchemaQualifiedName table, String[] columns,
            FKSearchType type) {
        DBTableInfo t = schema.getTableInfo(table);
        if (t == null) {
            return null;
        }
        Set<String> wanted = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        wanted.addAll(List.of(columns));
        for (DBForeignKeyInfo fk : t.getImportedFKInfo()) {
            Set<String> cols = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            cols.addAll(List.of(fk.getPkColumnNames()));
            if (cols.equals(wanted) && cols.size() == columns.length) {
                return fk;
            }
        }
        return null;
    }
}
