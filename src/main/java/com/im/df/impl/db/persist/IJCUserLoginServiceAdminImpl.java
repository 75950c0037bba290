/*
 * Extends the base login service with administrative operations on one schema: deleting or logging
 * out other users, reading, replacing and deleting the stored security configuration, listing
 * built-in configuration templates, and authenticating tokens through a Spring ProviderManager.
 * The security configuration is stored through the metadata DAO under PERSISTENCE_KEY as text plus
 * a description and a content type. Writes and deletes require the caller's environment to hold
 * the lock returned by getLockable. invalidate also invalidates every login service passed to the
 * second constructor. authenticateUser and isUsingDbAuthentication need authenticationService
 * injected first.
 */
package com.im.df.impl.db.persist;

import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.ijc.db.dao.schema.api.IjcMetadataDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.chemaxon.ijc.db.dao.schema.api.IjcUserDto;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.capabilities.IJCUserLoginServiceAdmin;
import com.im.df.api.support.DFServiceConfiguration;
import com.im.ijcs.api.util.DFUser;
import com.im.ijcs.impl.util.DFUserImpl;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.annotation.Secured;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.core.Authentication;

public final class IJCUserLoginServiceAdminImpl extends IJCUserLoginServiceImpl implements
        IJCUserLoginServiceAdmin {

    private static final Logger LOGGER = Logger.getLogger(IJCUserLoginServiceAdminImpl.class
            .getName());
    /**
     * Shared by getSecurityConfig, updateSecurityConfig and deleteSecurityConfig so that all three
     * address the same stored entry.
     */
    public static final String PERSISTENCE_KEY = "SECURITY_CONFIGURATION";
    
    private final IjcMetadataDao ijcPropsDao;
    private final LoggingDaoEvents loggingDaoEvents;
    /**
     * Both config-changing methods check the caller's lock against this lockable, and getLockable
     * exposes it so callers can obtain that lock beforehand.
     */
    private DBLockingUtilities.LockableEx lockable;
    /**
     * Stays null with the two-argument constructor, in which case invalidate only affects this
     * service.
     */
    private List<IJCUserLoginServiceEx> loginServices = null;
    
    /**
     * Set by Spring after construction, so it is still null inside the constructors; the methods
     * that use it fail with "No ProviderManager found." when it was never injected.
     */
    @Autowired
    private ProviderManager authenticationService;

    public IJCUserLoginServiceAdminImpl(String schemaId, DatabasePlatform platform) {
        super(schemaId, platform);
        ijcPropsDao = IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform);
        lockable = DBLockingUtilities.createLockableSupport(
                NbBundle.getMessage(IJCUserLoginServiceAdminImpl.class,
                "NAME_connSecurityConf"));
        loggingDaoEvents = new LoggingDaoEvents(
                IjcSchemaDaoFactory.getInstance().createIjcLoggingDao(platform)
        );
    }

    public IJCUserLoginServiceAdminImpl(String schemaId, DatabasePlatform platform,
                                        List<IJCUserLoginServiceEx> loginServices) {
        this(schemaId, platform);
        this.loginServices = loginServices;
    }

    @Override
    public boolean deleteUser(String username) {
        Date d = new Date();
        // whoAmI requires injectWhoAmI to have been called on this service; otherwise checkUser
        // throws IllegalStateException before anything is deleted.
        LOGGER.log(Level.INFO, "User {0} deleted by {1} at {2}",
                new Object[]{username, whoAmI(), d});
        // The user's DDL lock row is removed before the login record, so a deleted user cannot
        // keep blocking lockSchemaDDL for others.
        getItemInventoryDao().removeUserInventory(getSchemaId(), getSchemaId(), username,
                SCHEMA_EDITING_LOCK_KEY);
        return getUserLoginDao().deleteUser(username, getSchemaId());
    }

    @Override
    public void logoutUser(String username) {
        Date d = new Date();
        LOGGER.log(Level.INFO, "User {0} logged out by {1} at {2}",
                new Object[]{username, whoAmI(), d});
        // Unlike logoutMe, this path does not check the valid flag, so it still reaches the
        // database after invalidate.
        getItemInventoryDao().removeUserInventory(getSchemaId(), getSchemaId(), username,
                SCHEMA_EDITING_LOCK_KEY);
        getUserLoginDao().logout(username, getSchemaId());
    }

    @Override
    public DFServiceConfiguration getSecurityConfig() {
        // The array is read by position: index 0 is the configuration text, 1 the description and
        // 2 the content type, matching the order in which updateSecurityConfig writes them. A null
        // array means nothing is stored, and null is returned.
        String[] cfg = ijcPropsDao.getSecurityInfo(getSchemaId(), getSchemaId(), PERSISTENCE_KEY);
        if (cfg == null) {
            return null;
        }

        return new DFServiceConfiguration(cfg[1], cfg[0], cfg[2]);
    }

    @Override
    public void deleteSecurityConfig(DFEnvironmentRW env) {
        // Throws before the DAO is touched if the environment's lock does not match this lockable.
        lockable.checkLock(env.getLock());
        final String schemaId = getSchemaId();
        ijcPropsDao.deleteSecurityInfo(schemaId, schemaId, PERSISTENCE_KEY);
    }

    @Override
    public void updateSecurityConfig(DFServiceConfiguration config, DFEnvironmentRW env) {
        // Checked only when assertions are enabled.
        assert config.getAsText() != null : "Configuration cannot be null";
        lockable.checkLock(env.getLock());
        // The order matters: getSecurityConfig reads the description back at index 1 and the
        // content type at index 2.
        final String[] extras = {config.getDescription(), config.getContentType()};
        ijcPropsDao.updateSecurityInfo(getSchemaId(), getSchemaId(), PERSISTENCE_KEY,
                config.getAsText(), extras);
    }

    @Override
    public DFServiceConfiguration[] getSecurityConfigTemplates() {
        // resources and descriptions are parallel arrays, so the description at index i labels the
        // template at index i; a new template needs an entry in both at the same position.
        String[] resources = {"META-INF/spring/anonymous-security-template.xml",
            "META-INF/spring/database-security-template.xml",
            "META-INF/spring/database-built-in-security-template.xml",
            "META-INF/spring/ldap-security-template.xml",
            "META-INF/spring/ldap-hybrid-security-template.xml",
            "META-INF/spring/active-directory-security-template.xml",
            "META-INF/spring/active-directory-hybrid-security-template.xml",
            "META-INF/spring/file-security-template.xml",
            "META-INF/spring/oid-security-template.xml"};

        String[] descriptions = {
            NbBundle.getMessage(IJCUserLoginServiceAdminImpl.class,
            "DESCR_custAnonymous"),
            NbBundle.getMessage(IJCUserLoginServiceAdminImpl.class, "DESC_unamePasswdUsingIJC"),
            NbBundle.getMessage(IJCUserLoginServiceAdminImpl.class, "DESC_unamePasswdUsingDB"),
            NbBundle.getMessage(IJCUserLoginServiceAdminImpl.class, "DESC_unamePasswdUsingLDAP"),
            NbBundle.getMessage(IJCUserLoginServiceAdminImpl.class, "DESC_unamePasswdUsingLDAPHybrid"),
            NbBundle.getMessage(IJCUserLoginServiceAdminImpl.class, "DESC_unamePasswdUsingActiveDirectory"),
            NbBundle.getMessage(IJCUserLoginServiceAdminImpl.class, "DESC_unamePasswdUsingActiveDirectoryHybrid"),
            NbBundle.getMessage(IJCUserLoginServiceAdminImpl.class, "DESC_unamePasswdUsingSimpleTFile"),
            NbBundle.getMessage(IJCUserLoginServiceAdminImpl.class, "DESC_unamePasswdUsingOid")};

        // A template whose read throws IOException leaves a null slot, so the result keeps one
        // slot per resource and may contain nulls.
        final DFServiceConfiguration[] configs = new DFServiceConfiguration[resources.length];

        for (int i = 0; i < resources.length; i++) {
            try {
                final String val = getResourceAsString(resources[i]);
                configs[i] = new DFServiceConfiguration(descriptions[i], val, "text/xml");
            } catch (IOException ioe) {
                LOGGER.throwing(IJCUserLoginServiceAdminImpl.class.getName(),
                        "getSecurityConfigTemplates", ioe);
            }
        }

        return configs;
    }

    /**
     * Reads the classpath resource line by line with the platform default charset, ending each
     * line with "\n"; for example "a\r\nb" comes back as "a\nb\n". Closing the BufferedReader in
     * finally also closes the underlying stream.
     */
    private String getResourceAsString(String res) throws IOException {
        InputStream is = this.getClass().getClassLoader().getResourceAsStream(res);
        InputStreamReader isreader = new InputStreamReader(is);
        BufferedReader breader = new BufferedReader(isreader);
        StringBuilder buf = new StringBuilder();
        try {
            for (String line = breader.readLine(); line != null; line = breader.readLine()) {
                buf.append(line);
                buf.append("\n");
            }
        } finally {
            breader.close();
        }
        return buf.toString();
    }

    @Override
    public DFLockable getLockable() {
        return lockable;
    }

    @Override
    public void invalidate() {
        // The base class clears its valid flag first, after which logoutMe and unlockSchemaDDL
        // return without touching the database.
        super.invalidate();
        if (loginServices != null) {
            for (IJCUserLoginServiceEx loginService : loginServices) {
                loginService.invalidate();
            }
        }
    }

    @Secured("ROLE_ADMIN")
    @Override
    public DFUser authenticateUser(Authentication token) throws BadCredentialsException {
        // The ProviderManager throws on rejected credentials, so the login event below is written
        // only for a successful authentication.
        Preconditions.checkNotNull(authenticationService, "No ProviderManager found.");
        final Authentication authenticatedToken = authenticationService.authenticate(token);
        // Name and authorities come from the authenticated token, not from the token passed in,
        // because providers can fill in authorities.
        final String userName = authenticatedToken.getName();
        // Uses the DDL service set through setDdlService.
        if (getDdlService().isLoggingEnabled()) {
            loggingDaoEvents.logUserLoggedIn(userName, getSchemaId());
        }
        return new DFUserImpl(userName, authenticatedToken.getAuthorities());
    }

    @Secured("ROLE_ADMIN")
    @Override
    public void addUserIfAbsent(String userName) {
        // The lookup and the insert are separate DAO calls, so a user with an existing login
        // record is left unchanged.
        final Optional<IjcUserDto> info = getUserLoginDao().getLogin(userName, getSchemaId());
        if (!info.isPresent()) {
            getUserLoginDao().addUser(userName, getSchemaId());
        }
    }

    @Override
    public boolean isUsingDbAuthentication() {
        Preconditions.checkNotNull(authenticationService, "No ProviderManager found.");
        // True as soon as any registered provider is a DBAuthenticationProvider; false for an
        // empty provider list.
        return authenticationService.getProviders().stream()
                .anyMatch(authenticationProvider ->
                        authenticationProvider instanceof DBAuthenticationProvider);
    }
}
