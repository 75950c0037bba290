/*
 * Manages user accounts for one database platform: it encodes passwords, writes them through a
 * DAO, and reloads the user's UserDetails after each change so callers get the stored state back.
 * Every method that changes data first checks the caller's environment lock against one shared
 * lockable, so callers must hold that lock before writing, while read methods skip the check.
 * Authorities are read once at construction from the metadata DAO. An inner service lets the user
 * in the current Spring security context change their own password or check whether it has
 * expired.
 */
package com.im.df.impl.db.persist;

import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.ijc.db.dao.schema.api.IjcMetadataDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.chemaxon.ijc.db.dao.schema.api.IjcUserDetailsDao;
import com.google.common.base.Preconditions;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.capabilities.IJCUserDetailsService;
import com.im.df.api.capabilities.UpdatePasswordService;

import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.springframework.dao.DataAccessException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;

public final class IJCUserDetailsServiceImpl implements IJCUserDetailsService, UpdatePasswordServiceProvider {

    private static final Logger LOG = Logger.getLogger(IJCUserDetailsServiceImpl.class.getName());

    private final IjcUserDetailsDao dao;
    private final PasswordEncoder passwordEncoder;
    /**
     * Shared by every mutating method's checkLock call and exposed through getLockable, so callers
     * can acquire the same lock that is checked here.
     */
    private final DBLockingUtilities.LockableEx lockable;
    private final IJCUserPasswordServiceImpl pwImpl;
    /**
     * Filled once in the constructor, so authorities added to the database later are not seen by
     * this instance.
     */
    private final Map<GrantedAuthority, String> authorities;

    /**
     * Both DAOs come from the same platform, and the constructor already queries the database for
     * authorities.
     */
    public IJCUserDetailsServiceImpl(DatabasePlatform platform, PasswordEncoder passwordEncoder) {
        this.passwordEncoder = passwordEncoder;
        this.dao = IjcSchemaDaoFactory.getInstance().createIjcUserDetailsDao(platform);
        IjcMetadataDao mdao = IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform);
        this.authorities = mdao.getAuthorities();
        this.pwImpl = new IJCUserPasswordServiceImpl();
        this.lockable = DBLockingUtilities.createLockableSupport("User management");
    }
    
    /**
     * Spring's delegating encoder prefixes each encoded value with an algorithm id, and matches
     * uses that prefix to choose how to verify it.
     */
    public IJCUserDetailsServiceImpl(DatabasePlatform platform) {
        this(platform, PasswordEncoderFactories.createDelegatingPasswordEncoder());
    }
    
    @Override
    public UserDetails addUser(String username, final String password, boolean enabled,
            GrantedAuthority[] authorities, DFEnvironmentRW env) {
        // Forwards to the fuller overload, so the lock check and encoding live in one place.
        return addUser(username, password, enabled, -1, false, authorities, env);
    }

    @Override
    public UserDetails addUser(String username, final String password, boolean enabled,
            int passwordDays, boolean mustChangePassword, GrantedAuthority[] authorities, DFEnvironmentRW env) {
        SecurityContext stx = SecurityContextHolder.getContext();
        if (stx != null) {
            Authentication auth = stx.getAuthentication();
            LOG.log(Level.INFO, "Authentication={0}", auth);
            if (auth != null) {
                LOG.log(Level.INFO, "Principal={0}", auth.getPrincipal());
            }
        }
        // The lock is checked before encoding or writing, so a failed check leaves the database
        // untouched.
        lockable.checkLock(env.getLock());
        String encoded = encode(password);
        dao.addUser(username, encoded, enabled, passwordDays, mustChangePassword, authorities);
        // Returns the row as the DAO now stores it, with the encoded password rather than the raw
        // one passed in.
        return dao.loadUserByUsername(username);
    }

    private String encode(CharSequence password) {
        return (passwordEncoder != null)
                ? passwordEncoder.encode(password)
                : password.toString();
    }

    /**
     * Compares a raw password with a stored encoded one using the same encoder that encode uses.
     */
    private boolean matches(CharSequence rawPassword, String encodedPassword) {
        return (passwordEncoder != null)
                ? passwordEncoder.matches(rawPassword, encodedPassword)
                : encodedPassword.equals(rawPassword.toString());
    }

    @Override
    public boolean tablesExist() {
        // Read-only, so no lock check is made.
        return dao.tablesExist();
    }

    @Override
    public void createTables(DFEnvironmentRW env) {
        // Creating tables is treated as a write and requires the lock.
        lockable.checkLock(env.getLock());
        dao.createTables();
    }

    @Override
    public void deleteUser(String username, DFEnvironmentRW env) {
        lockable.checkLock(env.getLock());
        dao.deleteUser(username);
    }

    @Override
    public UserDetails updateEnabled(String username, boolean enabled, DFEnvironmentRW env) {
        lockable.checkLock(env.getLock());
        dao.updateEnabled(username, enabled);
        return dao.loadUserByUsername(username);
    }

    @Override
    public UserDetails updateAuthorities(String username, GrantedAuthority[] authorities, DFEnvironmentRW env) {
        lockable.checkLock(env.getLock());
        dao.updateAuthorities(username, authorities);
        return dao.loadUserByUsername(username);
    }

    @Override
    public UserDetails updatePassword(String username, String password, DFEnvironmentRW env) {
        // Forwards to the fuller overload, which does the lock check and encoding.
        return updatePassword(username, password, -1, false, env);
    }

    @Override
    public UserDetails updatePassword(String username, String password, int passwordDays, boolean mustChangePassword, DFEnvironmentRW env) {
        lockable.checkLock(env.getLock());
        String encoded = password.isEmpty() ? password : encode(password);
        dao.updatePassword(username, encoded, passwordDays, mustChangePassword);
        return dao.loadUserByUsername(username);
    }

    @Override
    public int getPasswordDays(String username) {
        return dao.getPasswordDays(username);
    }

    @Override
    public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException, DataAccessException {
        return dao.loadUserByUsername(username);
    }

    @Override
    public DFLockable getLockable() {
        // Returns the same lockable that checkLock tests against.
        return lockable;
    }

    @Override
    public UpdatePasswordService getUpdatePasswordService() {
        // A single instance created in the constructor; as an inner class it uses this object's
        // dao and encoder.
        return pwImpl;
    }

    @Override
    public Map<GrantedAuthority, String> getAuthorities() {
        // Returns the field itself, so callers see the same map instance.
        return authorities;
    }

    @Override
    public List<UserDetails> getAllUsers() {
        return dao.getAllUsers();
    }

    /**
     * Acts only on the logged-in user and does no lock check, unlike the admin updatePassword
     * methods.
     */
    private final class IJCUserPasswordServiceImpl implements UpdatePasswordService {

        @Override
        public void updateMyPassword(char[] oldPassword, char[] newPassword) {
            UserDetails principal = getPrincipal();
            String username = principal.getUsername();
            LOG.log(Level.INFO, "Updating logged user ({0}) password", username);
            // The old password is verified against the password held by the security-context
            // principal, not a freshly loaded row, so that principal must carry the stored encoded
            // value.
            if (matches(new String(oldPassword), principal.getPassword())) {
                String newEncoded = encode(new String(newPassword));
                // The DAO reports failure through its boolean result, which is turned into an
                // IllegalArgumentException with a localized message.
                if (!dao.updatePassword(username, newEncoded)) {
                    throw new IllegalArgumentException(NbBundle.getMessage(IJCUserDetailsServiceImpl.class, "MSG_PasswordNotUpdated"));
                }
                LOG.info("Password updated");
            } else {
                throw new IllegalArgumentException(NbBundle.getMessage(IJCUserDetailsServiceImpl.class, "MSG_InvalidOldPasswd"));
            }
        }

        @Override
        public boolean isMyPasswordExpired() {
            UserDetails principal = getPrincipal();
            String username = principal.getUsername();
            LOG.log(Level.INFO, "Checking logged user ({0}) password expiration", username);
            // Expiry is decided by the DAO from the stored data for this username.
            return dao.isPasswordExpired(username);
        }

        private UserDetails getPrincipal() {
            Authentication auth = SecurityContextHolder.getContext().getAuthentication();
            // Throws IllegalStateException when nobody is authenticated; the cast below assumes
            // the principal is a UserDetails and throws ClassCastException otherwise.
            Preconditions.checkState(auth != null, "No authenticaton. Is user logged in?");
            return (UserDetails) auth.getPrincipal();
        }

    }

}
