package com.chemaxon.dif.db.api.item;

import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.spi.ddl.DFContainerAccess;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.support.DFNewType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The items of one kind held by a parent item, in their order. Registering an item also makes the
 * schema find it by id; a change of the items is announced by the parent as the property of the
 * container (e.g. "fields", old and new list).
 *
 * @param <T> the items
 */
public class DBItemsContainer<T extends DFItem> implements DFContainer<T>, DFContainerAccess<T> {

    private final DBItemAbstractImpl parent;
    private final String propertyName;
    private final boolean userItems;
    /**
     * Copy-on-write, so the live view from getItems stays iterable while items are registered.
     */
    private final List<T> items = new CopyOnWriteArrayList<>();

    /**
     * @param parent the item holding the container
     * @param propertyName the property the parent fires when the items change
     * @param userItems true for items a user adds under a user lock (views, queries, lists,
     * scripts), false for items that need the DDL lock
     */
    public DBItemsContainer(DBItemAbstractImpl parent, String propertyName, boolean userItems) {
        this.parent = parent;
        this.propertyName = propertyName;
        this.userItems = userItems;
    }

    public DBItemAbstractImpl getParent() {
        return parent;
    }

    public DBSchemaImpl getSchemaImpl() {
        return parent.getSchemaImpl();
    }

    /**
     * @return the types of the new items; none unless a subclass gives them
     */
    @Override
    public List<DFNewType<T>> getNewTypes() {
        return Collections.emptyList();
    }

    @Override
    public List<T> getItems() {
        return Collections.unmodifiableList(items);
    }

    @Override
    public List<String> getAllItemIds() {
        List<String> ids = new ArrayList<>();
        for (T item : items) {
            ids.add(item.getId());
        }
        return ids;
    }

    @Override
    public T findItemById(String id) {
        for (T item : items) {
            if (item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Adds the item, or replaces the item of the same id.
     *
     * @param newItem true for an item just created: the lock is checked and the change announced
     * @throws IllegalStateException when a new item is registered without the lock
     */
    @Override
    public void registerItem(T item, boolean newItem, DFEnvironmentRW env) {
        // Only new items are lock-checked. Re-registering loaded or replaced items skips the check
        // and the event.
        if (newItem) {
            if (userItems) {
                DBLockingUtilities.testUserLockForAddingNew(parent, env);
            } else {
                DBLockingUtilities.testDDLLock(parent, env);
            }
        }
        // The snapshot is taken before the change and becomes the old value of the event.
        List<T> old = new ArrayList<>(items);
        T existing = findItemById(item.getId());
        if (existing != null) {
            // An item with the same id is replaced at its position, so the order is kept.
            items.set(items.indexOf(existing), item);
        } else {
            items.add(item);
        }
        // Replaced items are indexed again, so a lookup by id in the schema finds the new object.
        getSchemaImpl().indexItem(item, this);
        itemRegistered(item, newItem, env);
        if (newItem) {
            // Both lists are copies, so listeners get lists that later changes do not alter.
            parent.firePropertyChange(propertyName, old, new ArrayList<>(items));
        }
    }

    /**
     * Called after an item was added; subclasses hook their own bookkeeping here.
     */
    protected void itemRegistered(T item, boolean newItem, DFEnvironmentRW env) {
    }

    /**
     * Removes the item (after its definition was deleted) and announces the change.
     */
    public void unregisterItem(T item, DFEnvironmentRW env) {
        List<T> old = new ArrayList<>(items);
        // Removal is by equals with no lock check. An item that is absent is neither unindexed nor
        // announced.
        if (items.remove(item)) {
            getSchemaImpl().unindexItem(item);
            parent.firePropertyChange(propertyName, old, new ArrayList<>(items));
        }
    }
}
