package com.chemaxon.dif.db.api.item;

import com.chemaxon.dif.db.api.XAttributeCapabilityImpl;
import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.AbstractEntityInfo;
import com.im.ijcs.api.ddl.dto.AbstractFieldInfo;
import com.im.ijcs.api.ddl.dto.DataTreeInfo;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ModelChangeDescription;
import com.im.ijcs.api.ddl.dto.PropInfo;
import com.im.ijcs.api.ddl.dto.QueryInfo;
import com.im.ijcs.api.ddl.dto.RelationshipInfo;
import com.im.ijcs.api.ddl.dto.SchemaInfo;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The base of the schema objects: id, name, description, extra attributes and capabilities. Its
 * definition is stored by the DDL service; edits are made with an {@link AbstractUpdater}, which
 * performs operations through the schema, and the stored result comes back through
 * {@link #handleChanges(ItemPersistentInfo)}.
 */
public abstract class DBItemAbstractImpl implements DFItem {

    public static final String PROP_NAME = "name";
    public static final String PROP_DESCRIPTION = "description";
    public static final String PROP_XATTRIBUTES = "xAttributes";
    public static final String PROP_CAPABILITIES = "capabilities";

    private final String id;
    private String name;
    private String description;
    private final XAttributeCapabilityImpl xAttributes;
    /**
     * Copy-on-write, so the live view from getCapabilities can be iterated while capabilities are
     * added or replaced.
     */
    private final List<DFCapability> capabilities = new CopyOnWriteArrayList<>();
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    protected DBItemAbstractImpl(String id, String name, String description) {
        this.id = id;
        this.name = name;
        this.description = description;
        // This object is built in the constructor and receives this item before subclass fields
        // are set. It is always the first capability.
        this.xAttributes = new XAttributeCapabilityImpl(this);
        capabilities.add(xAttributes);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return the schema the item belongs to (the item itself for the schema)
     */
    protected abstract DFSchema getSchema();

    public DBSchemaImpl getSchemaImpl() {
        return (DBSchemaImpl) getSchema();
    }

    /**
     * @return the stored definition of the item as it is now
     */
    public abstract ItemPersistentInfo getXmlBean();

    /**
     * @return the updater that stores the changes of the item
     */
    protected abstract AbstractUpdater createUpdater();

    /**
     * @return the lockable that guards the definition of the item: the DDL lockable of the schema
     */
    @Override
    public DFLockable getLockable() {
        // Items that need a lock of their own override this; without an override, changes need the
        // schema's DDL lock.
        return getSchemaImpl().getLockable();
    }

    /**
     * @return the container of the items of the kind held by this item, or null. The schema uses it
     * to add and remove the items that performed operations created or deleted.
     */
    public DFContainer<?> findContainer(ModelChangeDescription.PhysicalType type) {
        // Subclasses that hold items override this. Returning null means the item holds no
        // container of that kind.
        return null;
    }

    // ---- capabilities

    @Override
    public Collection<? extends DFCapability> getCapabilities() {
        // The view is read-only but live, so later adds, removals and replacements show through
        // it.
        return Collections.unmodifiableList(capabilities);
    }

    public void addCapability(DFCapability capability) {
        // Duplicates are not checked, so adding the same capability twice keeps both entries.
        capabilities.add(capability);
        // Old and new are both null, so PropertyChangeSupport always fires this event.
        pcs.firePropertyChange(PROP_CAPABILITIES, null, null);
    }

    public void removeCapability(DFCapability capability) {
        // The event fires only when a capability was actually removed.
        if (capabilities.remove(capability)) {
            pcs.firePropertyChange(PROP_CAPABILITIES, null, null);
        }
    }

    /**
     * Puts the new capability at the place of the old one (adds it when the old one is missing).
     */
    public void replaceCapability(DFCapability old, DFCapability nue) {
        // Found by equals, and only the first match is replaced, so the capability keeps its
        // position in the list.
        int index = capabilities.indexOf(old);
        if (index < 0) {
            capabilities.add(nue);
        } else {
            capabilities.set(index, nue);
        }
        pcs.firePropertyChange(PROP_CAPABILITIES, null, null);
    }

    // ---- extra attributes

    public XAttributeCapabilityImpl getXAttributesImpl() {
        return xAttributes;
    }

    /**
     * Sets the extra attributes as read from the stored definition.
     */
    public void initXAttributes(Map<String, String> attrs) {
        xAttributes.setXAttributes(attrs);
    }

    /**
     * Stores a new value of an extra attribute through the updater of the item.
     *
     * @param value the new value, null to remove the attribute
     */
    public void updateXAttribute(String name, String value, DFEnvironmentRW env) {
        AbstractUpdater u = createUpdater();
        // A null value means deletion.
        if (value == null) {
            u.setDeletedXAttribute(name);
        } else {
            u.setNewXAttribute(name, value);
        }
        // This throws when env does not hold the lock the updater checks.
        u.execute(env);
    }

    // ---- stored changes

    /**
     * Takes over the stored definition after an update was performed.
     */
    public void handleChanges(ItemPersistentInfo nue) {
        // Each step fires its own event. Equal non-null old and new values fire nothing.
        handleUpdateName(nue.getName());
        handleUpdateDescription(nue.getDescription());
        handleXAttrs(nue);
    }

    public void handleUpdateName(String nue) {
        String old = name;
        name = nue;
        pcs.firePropertyChange(PROP_NAME, old, nue);
    }

    public void handleUpdateDescription(String nue) {
        String old = description;
        description = nue;
        pcs.firePropertyChange(PROP_DESCRIPTION, old, nue);
    }

    /**
     * Takes over the extra attributes of the stored definition, when it has any.
     */
    public void handleXAttrs(ItemPersistentInfo nue) {
        List<PropInfo> props = xAttributesOf(nue);
        // Null means this kind of definition carries no extra attributes, so the current ones stay
        // and no event fires. An empty list clears them all.
        if (props == null) {
            return;
        }
        // The old map is copied before the set, so the event's old value is what was there before.
        Map<String, String> old = new HashMap<>(xAttributes.getXAttributes());
        Map<String, String> attrs = InfoUtils.propsToMap(props);
        xAttributes.setXAttributes(attrs);
        pcs.firePropertyChange(PROP_XATTRIBUTES, old, attrs);
    }

    private static List<PropInfo> xAttributesOf(ItemPersistentInfo info) {
        if (info instanceof AbstractEntityInfo) {
            return ((AbstractEntityInfo) info).getXAttributes();
        } else if (info instanceof AbstractFieldInfo) {
            return ((AbstractFieldInfo<?>) info).getXAttributes();
        } else if (info instanceof DataTreeInfo) {
            return ((DataTreeInfo) info).getXAttributes();
        } else if (info instanceof RelationshipInfo) {
            return ((RelationshipInfo) info).getXAttributes();
        } else if (info instanceof QueryInfo) {
            return ((QueryInfo) info).getXAttributes();
        } else if (info instanceof SchemaInfo) {
            return ((SchemaInfo) info).getXAttributes();
        }
        // Any other kind of definition has no extra attributes.
        return null;
    }

    // ---- property changes

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }

    public void firePropertyChange(String property, Object old, Object nue) {
        pcs.firePropertyChange(property, old, nue);
    }

    public void firePropertyChange(PropertyChangeEvent event) {
        pcs.firePropertyChange(event);
    }

    @Override
    public String toString() {
        // E.g. "SomeItem[F1, Weight]".
        return getClass().getSimpleName() + "[" + id + ", " + name + "]";
    }

    /**
     * Collects changes of an item and stores them. The plain form stores the name, description and
     * extra attribute changes with the operation of {@link #createOperation(ItemPersistentInfo)};
     * updaters of items with more properties override {@link #execute(DFEnvironmentRW)}.
     */
    public abstract static class AbstractUpdater {

        protected final DBItemAbstractImpl item;
        /**
         * The properties changed: "name", "description", "xAttributes" and those of subclasses.
         */
        protected final Set<String> updatedProps = new HashSet<>();
        protected String newName;
        protected String newDescription;
        /**
         * Only one attribute can be set and one removed per updater. A second call replaces the
         * first.
         */
        protected String newXAttrName;
        protected String newXAttrValue;
        protected String deletedXAttrName;

        protected AbstractUpdater(DBItemAbstractImpl item) {
            this.item = item;
        }

        public void setNewName(String name) {
            newName = name;
            updatedProps.add(PROP_NAME);
        }

        public void setNewDescription(String description) {
            newDescription = description;
            updatedProps.add(PROP_DESCRIPTION);
        }

        public void setNewXAttribute(String name, String value) {
            newXAttrName = name;
            newXAttrValue = value;
            updatedProps.add(PROP_XATTRIBUTES);
        }

        public void setDeletedXAttribute(String name) {
            // If the same name is also set, the removal wins, because both execute and
            // updatedXAttributes remove after they put.
            deletedXAttrName = name;
            updatedProps.add(PROP_XATTRIBUTES);
        }

        /**
         * Checks the lock, stores the changes through the schema and then shows them on the item.
         *
         * @throws IllegalStateException when the environment does not hold the lock of the item
         */
        public void execute(DFEnvironmentRW env) {
            // The lock is checked before the empty test, so even an updater with no changes throws
            // without the lock.
            testLock(env);
            if (updatedProps.isEmpty()) {
                return;
            }
            // The definition is read before anything changes. The base createOperation throws, so
            // updaters of other items must override it or execute.
            OperationDefinition op = createOperation(item.getXmlBean());
            item.getSchemaImpl().applyOperations(List.of(op), env);
            // Local state changes only after applyOperations returns. If storing throws, the item
            // keeps its old values.
            if (updatedProps.contains(PROP_NAME) && !Objects.equals(item.getName(), newName)) {
                item.handleUpdateName(newName);
            }
            if (updatedProps.contains(PROP_DESCRIPTION) && !Objects.equals(item.getDescription(), newDescription)) {
                item.handleUpdateDescription(newDescription);
            }
            if (updatedProps.contains(PROP_XATTRIBUTES)) {
                Map<String, String> old2 = new HashMap<>(item.getXAttributesImpl().getXAttributes());
                Map<String, String> attrs = new HashMap<>(old2);
                // A put needs both name and value. updateXAttribute never passes a null value
                // here.
                if (newXAttrName != null && newXAttrValue != null) {
                    attrs.put(newXAttrName, newXAttrValue);
                }
                if (deletedXAttrName != null) {
                    attrs.remove(deletedXAttrName);
                }
                // No event fires when nothing changed, e.g. when an attribute that is absent is
                // deleted.
                if (!attrs.equals(old2)) {
                    item.getXAttributesImpl().setXAttributes(attrs);
                    item.firePropertyChange(PROP_XATTRIBUTES, old2, attrs);
                }
            }
        }

        /**
         * Checks that the environment holds the DDL lock of the schema.
         */
        protected void testLock(DFEnvironmentRW env) {
            DBLockingUtilities.testDDLLock(item, env);
        }

        /**
         * @return the extra attributes of the old definition with the changes of this updater
         */
        protected List<PropInfo> updatedXAttributes(List<PropInfo> old) {
            // When nothing was changed, the old list is returned as given.
            List<PropInfo> props = old;
            if (newXAttrName != null && newXAttrValue != null) {
                props = PropInfo.addOrUpdateProperty(props, newXAttrName, newXAttrValue);
            }
            if (deletedXAttrName != null) {
                props = PropInfo.removeProperty(props, deletedXAttrName);
            }
            return props;
        }

        /**
         * @param old the stored definition before the change
         * @return the operation storing the changes of this updater
         * @throws UnsupportedOperationException for items whose updater does not store with one
         * operation
         */
        protected OperationDefinition createOperation(ItemPersistentInfo old) {
            throw new UnsupportedOperationException("No update operation for " + item);
        }
    }
}
