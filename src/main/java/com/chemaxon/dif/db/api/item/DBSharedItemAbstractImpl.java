package com.chemaxon.dif.db.api.item;

import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.util.DBNameUtils;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFView;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.ddl.dto.ExportTemplateInfo;
import com.im.ijcs.api.ddl.dto.ItemPersistentInfo;
import com.im.ijcs.api.ddl.dto.ListInfo;
import com.im.ijcs.api.ddl.dto.PythonScriptInfo;
import com.im.ijcs.api.ddl.dto.QueryInfo;
import com.im.ijcs.api.ddl.dto.ScriptInfo;
import com.im.ijcs.api.ddl.dto.UserItemInfo;
import com.im.ijcs.api.ddl.dto.ViewConfigInfo;
import com.im.ijcs.api.ddl.dto.ViewInfo;
import java.util.List;
import java.util.Objects;

/**
 * The base of the items a user owns and may share: views, queries, lists, scripts, export
 * templates and python scripts. The owner sees it with a {@link SharedObjectOwnerCapImpl}, the
 * others with a {@link SharedObjectCapImpl}. Changes need a lock of the item, not the DDL lock.
 *
 * @param <T> the stored definition
 */
public abstract class DBSharedItemAbstractImpl<T extends UserItemInfo> extends DBItemAbstractImpl {

    public static final String PROP_OWNER = "owner";
    public static final String PROP_SHARING = "sharing";

    private int sharing;
    private String owner;
    private boolean iAmOwner;
    private DFCapability sharingCap;
    private final DFLockable lockable;

    protected DBSharedItemAbstractImpl(int sharing, String owner, boolean iAmOwner, String id, String name,
            String description) {
        super(id, name, description);
        this.sharing = sharing;
        this.owner = owner;
        this.iAmOwner = iAmOwner;
        // The fields must be set before this, because createSharingCap reads iAmOwner, sharing and
        // owner.
        this.sharingCap = createSharingCap();
        addCapability(sharingCap);
        // The lockable is named after the name at construction. A later rename does not change it.
        this.lockable = DBLockingUtilities.createLockableSupport("Item " + name);
    }

    private DFCapability createSharingCap() {
        // Owners get the capability that can give the item away. Everyone else gets the read-only
        // one.
        return iAmOwner ? new SharedObjectOwnerCapImpl(this, sharing, owner) : new SharedObjectCapImpl(this, sharing, owner);
    }

    public String getOwner() {
        return owner;
    }

    /**
     * @return the sharing code: bit 1 shared for reading, bit 2 shared for copying
     */
    public int getSharing() {
        return sharing;
    }

    /**
     * @return whether the user of the schema owns the item
     */
    public boolean iAmOwner() {
        return iAmOwner;
    }

    /**
     * @return the lockable of the item itself; the user locks it to change the item
     */
    @Override
    public DFLockable getLockable() {
        return lockable;
    }

    /**
     * @return the item the item hangs on: the data tree, the entity, the script parent
     */
    protected abstract DFItem getParentItem();

    public abstract DBNameUtils.Validator getNameValidator();

    @Override
    public abstract T getXmlBean();

    @Override
    protected abstract CustomItemUpdater createUpdater();

    /**
     * @return a handle that points to this item
     */
    @SuppressWarnings("unchecked")
    protected <X extends DFItem> DFItem.Handle<X> doGetHandle() {
        // The handle holds this very object, not a lookup by id.
        final X self = (X) this;
        return () -> self;
    }

    /**
     * Fills what every user item stores: id, name, description, owner, sharing, parent and, for a
     * view, its type.
     */
    protected void fillBuilder(UserItemInfo.Builder<?, ?> b) {
        b.setId(getId());
        b.setName(getName());
        b.setDescription(getDescription());
        b.setOwner(owner);
        b.setSharing(sharing);
        DFItem parent = getParentItem();
        // An item without a parent stores a null parent id.
        b.setParentItemId(parent == null ? null : parent.getId());
        if (this instanceof DFView) {
            b.setImplType(((DFView) this).getType());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void handleChanges(ItemPersistentInfo nue) {
        // env is null here, so subitem owner handling gets no environment. A definition that is
        // not a UserItemInfo fails with ClassCastException.
        handleChanges((T) nue, null);
    }

    /**
     * Takes over the stored definition: name, description, extra attributes, owner and sharing.
     */
    public void handleChanges(T nue, DFEnvironmentRW env) {
        handleUpdateName(nue.getName());
        handleUpdateDescription(nue.getDescription());
        handleXAttrs(nue);
        // Both changes are worked out before the fields are overwritten.
        boolean ownerChanged = !Objects.equals(owner, nue.getOwner());
        boolean sharingChanged = sharing != nue.getSharing();
        if (ownerChanged || sharingChanged) {
            String oldOwner = owner;
            int oldSharing = sharing;
            owner = nue.getOwner();
            sharing = nue.getSharing();
            // Ownership is recomputed against the schema user. The capability is then swapped for
            // one of the matching kind at the same position.
            iAmOwner = Objects.equals(getSchemaImpl().getUsername(), owner);
            DFCapability old = sharingCap;
            sharingCap = createSharingCap();
            replaceCapability(old, sharingCap);
            if (ownerChanged) {
                // Subitems are handed over before the owner event fires.
                handleOwnerChangeForSubitems(nue, env);
                firePropertyChange(PROP_OWNER, oldOwner, owner);
            }
            // When only the owner changed, old and new sharing are equal Integers, so
            // PropertyChangeSupport sends nothing.
            firePropertyChange(PROP_SHARING, oldSharing, sharing);
        }
    }

    /**
     * Called when the owner changed; items with items of their own give them to the new owner.
     */
    protected void handleOwnerChangeForSubitems(T nue, DFEnvironmentRW env) {
    }

    /**
     * Stores the changes of a user item with the operation its subclass gives.
     */
    public abstract class CustomItemUpdater extends AbstractUpdater {

        protected String newOwner;

        protected CustomItemUpdater(DBSharedItemAbstractImpl<T> item) {
            super(item);
        }

        public void setNewOwner(String owner) {
            newOwner = owner;
            updatedProps.add(PROP_OWNER);
        }

        /**
         * @return the definition with the changes of the subclass' own properties
         */
        protected abstract T updateInfo(T dto);

        /**
         * @return the operation that replaces the old definition with the new one
         */
        protected abstract OperationDefinition getOperation(T oldInfo, T newInfo);

        @Override
        protected void testLock(DFEnvironmentRW env) {
            // This checks the item's own lockable, not the DDL lock.
            getLockable().checkLock(env == null ? null : env.getLock());
        }

        @Override
        public void execute(DFEnvironmentRW env) {
            testLock(env);
            if (updatedProps.isEmpty()) {
                return;
            }
            T old = getXmlBean();
            // Subclass properties go in first; the common properties are applied over the result.
            T nue = updateInfo(old);
            if (updatedProps.contains(PROP_NAME) || updatedProps.contains(PROP_DESCRIPTION)
                    || updatedProps.contains(PROP_OWNER)) {
                nue = updateCommon(nue);
            }
            // The change is stored first and then taken over through handleChanges. If storing
            // throws, the item is left unchanged.
            getSchemaImpl().applyOperations(List.of(getOperation(old, nue)), env);
            handleChanges(nue, env);
        }

        @SuppressWarnings("unchecked")
        private T updateCommon(T dto) {
            UserItemInfo.Builder<?, ?> b;
            // A new kind of user item needs a branch here, or updating its name, description or
            // owner throws IllegalArgumentException.
            if (dto instanceof ViewConfigInfo) {
                b = ((ViewConfigInfo) dto).updateBuilder();
            } else if (dto instanceof ViewInfo) {
                b = ((ViewInfo) dto).updateBuilder();
            } else if (dto instanceof QueryInfo) {
                b = ((QueryInfo) dto).updateBuilder();
            } else if (dto instanceof ListInfo) {
                b = ((ListInfo) dto).updateBuilder();
            } else if (dto instanceof ScriptInfo) {
                b = ((ScriptInfo) dto).updateBuilder();
            } else if (dto instanceof ExportTemplateInfo) {
                b = ((ExportTemplateInfo) dto).updateBuilder();
            } else if (dto instanceof PythonScriptInfo) {
                b = ((PythonScriptInfo) dto).updateBuilder();
            } else {
                throw new IllegalArgumentException("Unknown user item " + dto);
            }
            if (updatedProps.contains(PROP_NAME)) {
                b.setName(newName);
            }
            if (updatedProps.contains(PROP_DESCRIPTION)) {
                b.setDescription(newDescription);
            }
            if (updatedProps.contains(PROP_OWNER)) {
                b.setOwner(newOwner);
            }
            // The cast relies on each builder building the same type as the definition it came
            // from.
            return (T) b.build();
        }
    }
}
