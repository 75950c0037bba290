/*
 * Tracks one user's session against one schema. The user set by injectWhoAmI is kept in `me`, and
 * loginMe, logoutMe, lockSchemaDDL and unlockSchemaDDL act for that user through the user-login
 * and item-inventory DAOs. The schema DDL lock is an item-inventory row keyed by
 * SCHEMA_EDITING_LOCK_KEY and its owner's name. A row only counts as held while its owner's login
 * record reports connected, so rows of disconnected or unregistered users are ignored. invalidate
 * clears the valid flag, after which logoutMe and unlockSchemaDDL do nothing.
 */
package com.im.df.impl.db.persist;

import com.chemaxon.ijc.db.dao.schema.api.IjcItemInventoryDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcItemInventoryDto;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.chemaxon.ijc.db.dao.schema.api.IjcUserDto;
import com.chemaxon.ijc.db.dao.schema.api.IjcUserLoginDao;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.im.commons.db.DatabasePlatform;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.support.DFUserLoginInfo;
import com.im.ijcs.api.ddl.DDLService;
import com.im.ijcs.api.util.DFUser;
import com.im.ijcs.impl.util.DFUserImpl;

import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.jcip.annotations.GuardedBy;

import org.openide.util.NbBundle;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.transaction.annotation.Transactional;

public class IJCUserLoginServiceImpl implements IJCUserLoginService, IJCUserLoginServiceEx {

    private static final Logger LOG = Logger.getLogger(IJCUserLoginServiceImpl.class.getName());
    /**
     * The admin subclass removes rows under this same key when it deletes or logs out users.
     */
    protected static final String SCHEMA_EDITING_LOCK_KEY = "SCHEMA_EDITING_LOCK";
    private DDLService ddlService;
    private final String schemaId;
    private final IjcUserLoginDao userLoginDao;
    private final IjcItemInventoryDao itemInventoryDao;
    /**
     * Null until injectWhoAmI is called; volatile so that an identity injected on one thread is
     * visible to others.
     */
    private volatile DFUser me;
    private final Object validityLock = new Object();
    /**
     * Starts true and is only ever set to false, so invalidation cannot be undone.
     */
    @GuardedBy("validityLock")
    private boolean valid;
    
    public IJCUserLoginServiceImpl(String schemaId, DatabasePlatform platform) {
        this.schemaId = schemaId;
        this.userLoginDao = IjcSchemaDaoFactory.getInstance().createIjcUserLoginDao(platform);
        this.itemInventoryDao = IjcSchemaDaoFactory.getInstance().createIjcItemInventoryDao(platform);
        valid = true;
    }

    protected final DDLService getDdlService() {
        return ddlService;
    }

    protected final String getSchemaId() {
        return schemaId;
    }

    @Transactional(readOnly = true)
    @Override
    public final List<DFUserLoginInfo> getAllLogins() {
        final List<? extends IjcUserDto> ulis = getUserLoginDao().getAllLogins(schemaId);
        // Lists.transform returns a lazy view, so each element is converted again every time it is
        // read.
        return Lists.transform(ulis, new Function<IjcUserDto, DFUserLoginInfo>() {

            @Override
            public DFUserLoginInfo apply(IjcUserDto uli) {
                return new DFUserLoginInfo(uli.getUsername(), uli.getSessionStartedTime());
            }
        });
    }

    @Transactional(readOnly = true)
    @Override
    public final DFUserLoginInfo getLogin(String username) {
        // Returns null when the user has no login record for this schema.
        final IjcUserDto uli = getUserLoginDao().getLogin(username, schemaId).orNull();
        if (uli != null) {
            return new DFUserLoginInfo(uli.getUsername(), uli.getSessionStartedTime());
        } else {
            return null;
        }
    }

    @Override
    public final String whoAmI() {
        return checkUser().getUsername();
    }

    public final GrantedAuthority[] getMyRoles() {
        // Reads me directly instead of through checkUser, so injectWhoAmI must have been called
        // first.
        return me.getRoles().toArray(new GrantedAuthority[0]);
    }

    @Override
    public final DFUser getMe() {
        return checkUser();
    }

    @Override
    public final synchronized void injectWhoAmI(String username, GrantedAuthority[] roles) {
        // A new DFUser replaces the old one in a single write, so readers see either the old
        // identity or the new one, never a mix.
        me = new DFUserImpl(username, Arrays.asList(roles));
    }

    @Override
    public void invalidate() {
        synchronized (validityLock) {
            valid = false;
        }
    }

    protected final IjcUserLoginDao getUserLoginDao() {
        return userLoginDao;
    }

    protected final IjcItemInventoryDao getItemInventoryDao() {
        return itemInventoryDao;
    }
    @Override
    public final void loginMe() {
        final String username = checkUser().getUsername();
        // A connected record blocks the login. A disconnected record, or no record at all, lets it
        // proceed, and an unregistered user is only logged at FINE before the DAO login.
        final IjcUserDto info = getUserLoginDao().getLogin(username, schemaId).orNull();
        if (info != null) {
            if (info.isConnected()) {
                final String msg = NbBundle.getMessage(IJCUserLoginServiceImpl.class, "MSG_AlreadyLoggedIn", username, info.getSessionStartedTime());
                throw new AlreadyLoggedException(msg);
            }
        } else {
            LOG.log(Level.FINE, "User is not registered yet: {0}", username);
        }
        getUserLoginDao().login(username, schemaId);
    }

    @Override
    public final void logoutMe() {
        // The identity is resolved before the validity check, so a service without an injected
        // user throws even after invalidate.
        final String username = whoAmI();
        synchronized (validityLock) {
            if (!valid) {
                return;
            }
        }
        // Releases this user's DDL lock row before marking the session logged out; unlockSchemaDDL
        // repeats the validity check itself.
        unlockSchemaDDL();
        getUserLoginDao().logout(username, schemaId);
    }

    private DFUser checkUser() {
        // Throws IllegalStateException when no identity has been injected.
        Preconditions.checkState(me != null, "username must be injected before first usage");
        return me;
    }

    public final String findCurrentDDLLockOwner() {
        return findDDLLockOwnerOtherThan(null);
    }

    /**
     * As {@link #findCurrentDDLLockOwner()}, skipping the rows of the given user, if any.
     */
    private String findDDLLockOwnerOtherThan(String skippedUsername) {
        // Returns the first connected owner in row order. Example: rows for alice (disconnected)
        // and bob (connected) give bob. Owners without a login record are logged as stale and
        // skipped, and with a null skippedUsername no row is skipped.
        final List<? extends IjcItemInventoryDto> rows = getItemInventoryDao().getUserInventoryForItem(schemaId, schemaId, SCHEMA_EDITING_LOCK_KEY);
        for (IjcItemInventoryDto dto : rows) {
            final String maybeDdlLockOwner = dto.getOwner();
            if (maybeDdlLockOwner.equals(skippedUsername)) {
                continue;
            }
            final IjcUserDto user = getUserLoginDao().getLogin(maybeDdlLockOwner, schemaId).orNull();
            if (user != null) {
                if (user.isConnected()) {
                    return user.getUsername();
                }
            } else {
                LOG.log(Level.FINE, "Stale DDL lock for: {0}", maybeDdlLockOwner);
            }
        }
        return null;
    }

    @Override
    public final void lockSchemaDDL() {
        // Re-entrant: the current owner may lock again. Check and insert are separate DAO calls,
        // so after inserting, the row is removed again if another connected user also holds one.
        final String myUsername = whoAmI();
        final String currentDDLLockOwner = findCurrentDDLLockOwner();
        if (currentDDLLockOwner != null) {
            if (!currentDDLLockOwner.equals(myUsername)) {
                final String msg = NbBundle.getMessage(IJCUserLoginServiceImpl.class, "EXC_ddlLockedBy", currentDDLLockOwner);
                LOG.log(Level.INFO, msg);
                throw new IllegalStateException(msg);
            }
        } else {
            // Inserts only when this user has no row yet, so repeated calls do not add duplicate
            // rows.
            final IjcItemInventoryDto dto = getItemInventoryDao().getUserInventory(schemaId, schemaId, myUsername, SCHEMA_EDITING_LOCK_KEY);
            if (dto == null) {
                getItemInventoryDao().addUserInventory(new IjcItemInventoryDto(schemaId, schemaId, myUsername, SCHEMA_EDITING_LOCK_KEY, null));
                // Example: if alice and bob both find no owner and both insert, each then sees the
                // other's connected row, removes its own and fails, so neither ends up holding the
                // lock.
                final String otherOwner = findDDLLockOwnerOtherThan(myUsername);
                if (otherOwner != null) {
                    getItemInventoryDao().removeUserInventory(schemaId, schemaId, myUsername, SCHEMA_EDITING_LOCK_KEY);
                    final String msg = NbBundle.getMessage(IJCUserLoginServiceImpl.class, "EXC_ddlLockedBy", otherOwner);
                    LOG.log(Level.INFO, msg);
                    throw new IllegalStateException(msg);
                }
            }
        }
    }

    @Override
    public final void unlockSchemaDDL() {
        // After invalidate this returns without touching the database.
        synchronized (validityLock) {
            if (!valid) {
                return;
            }
        }
        // Removes only this user's own row, so a lock held by another user is left in place.
        getItemInventoryDao().removeUserInventory(schemaId, schemaId, whoAmI(), SCHEMA_EDITING_LOCK_KEY);
    }

    /**
     * Must be called before the admin subclass's authenticateUser, which asks this service whether
     * logging is enabled.
     */
    public final void setDdlService(DDLService ddlService) {
        this.ddlService = ddlService;
    }
}
