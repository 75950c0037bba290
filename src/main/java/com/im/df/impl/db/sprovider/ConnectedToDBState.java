/*
 * Takes a database connection that is already open through login and schema locking. It reads an
 * authentication policy from the Spring context, builds the matching Spring Security token,
 * authenticates, tells the login service who the user is, and then locks the schema for that user.
 * The constructor fixes the policy and prepares a username/password form when one is needed.
 * getOptions hands that form out, and proceedToNextState reads it back. On success a cleaner is
 * pushed and the next state is a Derby upgrade or a schema upgrade. On failure the next state is
 * an already-logged state, the initial state, or this state again with the form. The shared props
 * object carries ijc.username between these steps.
 */
package com.im.df.impl.db.sprovider;

import com.chemaxon.dif.db.api.schema.DBSchemaManager;
import com.chemaxon.ijc.db.dao.schema.api.IjcMetadataDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.im.commons.db.DBType;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.SchemaDoesNotExistException;
import com.im.commons.db.ddl.DBDatabaseInfo;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.friend.server.SchemaRefreshProperties;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.df.impl.db.persist.AlreadyLoggedException;
import com.im.df.impl.db.persist.AuthenticationInterceptor;
import com.im.df.impl.db.persist.IJCUserLoginServiceEx;
import com.im.df.impl.db.persist.UsernameService;
import com.im.ijcs.api.DFConfiguration;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.openide.util.NbBundle;
import org.openide.util.Utilities;
import org.springframework.context.ApplicationContext;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

/**
 * This class is used when connecting to JChem database, provides options dialog if needed.
 */
class ConnectedToDBState extends AbstractState {

    private static final Logger LOGGER = Logger.getLogger(ConnectedToDBState.class.getName());

    /**
     * Property key. When the connection properties contain it, an AlreadyLoggedException from
     * loginMe is only logged, and the pushed cleaner gets no login service to log out.
     */
    private static final String SECRET_BACKDOOR_ALLOWS_USER_TO_LOG_MORE_THAN_ONCE =
            "secret-backdoor-one-user-logged-more-than-once";
    /**
     * Connection properties shared with later states. This class writes ijc.username here and
     * removes the form's cleared keys after a failed login.
     */
    private final Properties props;
    private final ApplicationContext ctx;
    private final AuthenticationPolicy policy;
    /**
     * Set when prepareUsernamePasswordOptions decides to show a form; createOptions sets it to
     * null on every path that needs no form. proceedToNextState prefers its values over the stored
     * properties.
     */
    private UsernamePasswdOpts options;
    /**
     * Taken from the context during proceedToNextState. It is kept so the failure branch can log
     * out and so AlreadyLoggedState can receive it.
     */
    private IJCUserLoginServiceEx loginServiceImpl;

    /**
     * True only when the Windows Kerberos check failed and NTLM fallback is off. It switches the
     * message shown for a later BadCredentialsException.
     */
    private boolean doesKerberosOnlyFailed = false;
    /**
     * True after the Kerberos check in createOptions succeeded. IJC_IAM_DB then authenticates
     * again with an empty token instead of reading credentials.
     */
    private boolean kerbAuthenticated = false;

    ConnectedToDBState(DBImplSchemaProvider.PropsProvider propsProvider, Properties props, ApplicationContext ctx,
                       Stack<StateCleaner> cleaners) {
        super(propsProvider, createName(props), ConnectType.IJC.getConnectButtonLabel(),
                ConnectType.IJC.getConnectProgressMsg(), cleaners);
        this.ctx = ctx;
        this.props = props;
        if (ctx.containsBean("authenticationPolicy")) {
            String authenticationPolicy = ctx.getBean("authenticationPolicy", String.class);
            // The bean value is upper-cased before valueOf, so "oid_auth" maps to OID_AUTH. A name
            // that matches no constant makes valueOf throw IllegalArgumentException out of the
            // constructor.
            AuthenticationPolicy policyInConfig = AuthenticationPolicy.valueOf(authenticationPolicy.toUpperCase());

            // In connect backend mode an OID_AUTH setting is replaced by IJC_USERNAME_PASSWORD;
            // every other configured policy is kept as is.
            if (DFConfiguration.isConnectBackendMode()) {
                if (policyInConfig == AuthenticationPolicy.OID_AUTH) {
                    policy = AuthenticationPolicy.IJC_USERNAME_PASSWORD;

                } else
                    policy = policyInConfig;
            } else
                policy = policyInConfig;

        } else {
            policy = AuthenticationPolicy.ANONYMOUS;
        }
        // Runs after policy is assigned, because createOptions branches on it.
        createOptions(false);
    }

    private static String createName(Properties p) {
        // The state name shows the schema.name property, or "?" when that property is absent.
        return getMsg("LBL_ConnectedToDBStateName", p.getProperty("schema.name", "?"));
    }

    /**
     * Decides whether a username/password form is needed. IJC_USERNAME_PASSWORD always goes to the
     * form path, and so does IJC_IAM_DB when not on Windows. On Windows, IJC_IAM_DB first tries to
     * authenticate without credentials and falls back to the form only when that fails and
     * fallback is allowed. forceShowOptions is true only when retrying after a failed login.
     */
    private void createOptions(boolean forceShowOptions) {
        // username/password authentication
        if (policy == AuthenticationPolicy.IJC_USERNAME_PASSWORD) {
            LOGGER.log(Level.INFO, "Creating Options for authentication based on: {0}", policy.name());
            prepareUsernamePasswordOptions(forceShowOptions);
            return;
        }

        if (policy == AuthenticationPolicy.IJC_IAM_DB) {
            // Read before the OS check, so the bean is looked up for IJC_IAM_DB on every platform;
            // a missing bean makes getBean throw.
            boolean fallbackToNTLMOnWindows = ctx.getBean("fallbackToNTLMOnWindows", Boolean.class);
            if (!Utilities.isWindows()) {
                LOGGER.log(Level.INFO, "Not On windows OS, Switching to NTLM and preparing the " +
                        "username/password dialog");
                prepareUsernamePasswordOptions(forceShowOptions);
                return;
            } else {
                try {
                    LOGGER.log(Level.INFO, "On windows OS, checking the kerberos authenticaiton");
                    ProviderManager pm = ctx.getBean("authenticationManager", ProviderManager.class);
                    // The token carries neither principal nor credentials, so success means a
                    // provider accepted the login without typed input. Any exception, including a
                    // ClassCastException from a non-String principal below, lands in the catch
                    // branch as a failed check.
                    Authentication auth = new UsernamePasswordAuthenticationToken(null, null);
                    auth = pm.authenticate(auth);
                    kerbAuthenticated = true;
                    LOGGER.log(Level.INFO, "Kerberos authentication successfull.");
                    if (auth.getPrincipal() != null) {
                        props.put("ijc.username", (String) auth.getPrincipal());
                    }
                } catch (Exception ex) {
                    LOGGER.log(Level.INFO, "Kerberos test failed on Windows os ", ex);
                    if (fallbackToNTLMOnWindows) {
                        LOGGER.log(Level.INFO, "On windows OS, kerb authenticaitonc failed. preparing " +
                                "dialog for NTLM");
                        prepareUsernamePasswordOptions(forceShowOptions);
                        return;
                    } else {
                        LOGGER.log(Level.INFO, "On windows OS, kerb test failed. No NTLM " +
                                "fallback is allowed thus no dialog prepared");
                        // No form is prepared here. proceedToNextState then builds the token from
                        // stored properties, and a resulting BadCredentialsException is reported
                        // with MSG_NTLMNotAllowedException.
                        doesKerberosOnlyFailed = true;
                    }
                }
            }
        }
        // Reached for ANONYMOUS, DB_USERNAME_PASSWORD and OID_AUTH, for a successful Kerberos
        // check, and for a Kerberos failure without fallback.
        options = null;
    }

    /**
     * Returns the name unchanged unless a usernameService bean exists and the name is not null;
     * only then does the service convert it.
     */
    private String convertUsername(String username) {
        String result = username;
        if (ctx.containsBean("usernameService")) {
            UsernameService usernameService = ctx.getBean("usernameService", UsernameService.class);
            if (username != null) {
                result = usernameService.convert(username);
            }
        }
        return result;
    }

    /**
     * Input counts as complete only when both ijc.username and ijc.password are stored and
     * disable.ijc.password is absent. Example: with disable.ijc.password set, inputComplete is
     * false, the form gets an empty password, and its remember-password flag is false.
     * SproviderUtils makes the final show decision; when it answers false, options keeps its
     * current value.
     */
    private void prepareUsernamePasswordOptions(boolean forceShowOptions) {
        boolean disableRememberPassword = props.containsKey("disable.ijc.password");
        boolean inputComplete = !disableRememberPassword
                && props.containsKey("ijc.username")
                && props.containsKey("ijc.password");
        boolean showOptions = SproviderUtils.showUserPassOptions(props, ConnectType.IJC,
                forceShowOptions || !inputComplete);
        if (showOptions) {
            options = new UsernamePasswdOpts(ConnectType.IJC, false,
                    disableRememberPassword);
            options.setUsername(props.getProperty("ijc.username", ""));
            options.setPassword(disableRememberPassword ? "" : props.getProperty("ijc.password", ""));
            // The remember checkboxes start ticked only for values that were already stored.
            options.setRememberUsername(props.getProperty("ijc.username") != null);
            options.setRememberPassword(disableRememberPassword ? false : props.getProperty("ijc.password") != null);
        }

    }


    @Override
    public Object getOptions() {
        return options;
    }

    /**
     * Runs in two phases. First a token is built according to policy and ijc.username is recorded;
     * then the token is authenticated and the schema is locked. Only the second phase is inside
     * the try, so failures while building a token, such as a missing OID provider, propagate to
     * the caller.
     */
    @Override
    public SchemaProviderImpl.StateEx proceedToNextState(DFEnvironmentRO env) {
        String username = null;
        String password = null;
        DatabasePlatform databasePlatform = (DatabasePlatform) ctx.getBean("databasePlatform",
                DatabasePlatform.class);
        Object token;
        //build authentication token
        switch (policy) {
            case ANONYMOUS:
                LOGGER.info("Using anonymous authentication");
                // Anonymous login is given every authority key known to the metadata DAO, under
                // the fixed principal "admin".
                IjcMetadataDao dao = IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(
                        databasePlatform);
                token = new AnonymousAuthenticationToken("anon_auth", "admin",
                        dao.getAuthorities().keySet());
                props.put("ijc.username", "admin");
                break;
            case IJC_USERNAME_PASSWORD:
                LOGGER.info("Using IJC username/password for authentication");
                // Values typed into the form win; without a form the stored ijc.username and
                // ijc.password are used, and these may be null.
                username = options == null ? props.getProperty("ijc.username")
                        : options.getUsername();
                password = options == null ? props.getProperty("ijc.password")
                        : options.getPassword();
                username = convertUsername(username);
                token = new UsernamePasswordAuthenticationToken(username, password);
                if (username != null) {
                    props.put("ijc.username", username);
                }
                break;
            case DB_USERNAME_PASSWORD:
                LOGGER.info("Using database username/password for authentication");
                // Database credentials come only from the stored properties; this policy never
                // prepares a form.
                username = props.getProperty("database.username");
                password = props.getProperty("database.password");
                username = convertUsername(username);
                token = new UsernamePasswordAuthenticationToken(username, password);
                if (username != null) {
                    props.put("ijc.username", username);
                }
                break;
            case IJC_IAM_DB:
                // Kerberos already passed in createOptions, so the empty token is sent again.
                // ijc.username stays as set there, or unset when no principal was returned.
                if (kerbAuthenticated) {
                    LOGGER.info("Kerb Authenticated, sending empty username/pass");
                    token = new UsernamePasswordAuthenticationToken(null, null);
                    break;
                }
                LOGGER.info("Proceeding to next step Using IAM_LDAP for authentication");
                username = options == null ? props.getProperty("ijc.username")
                        : options.getUsername();
                password = options == null ? props.getProperty("ijc.password")
                        : options.getPassword();
                username = convertUsername(username);
                token = new UsernamePasswordAuthenticationToken(username, password);

                if (username != null) {
                    props.put("ijc.username", username);
                }
                break;
            case OID_AUTH:
                LOGGER.info("Using OpenID authentication");
                // Uses the first OID provider registered in the authentication manager. The
                // authenticator's principal, roles and exception are then packed into the token,
                // and the manager's providers judge the result.
                IjcOidAuthenticationProvider params = getIjcOidAuthenticationProvider();

                IjcOidAuthenticator ijcOidAuth = new IjcOidAuthenticator();
                ijcOidAuth.authenticate(
                        params.getOidUrlBase(), // base url of the OID provider
                        params.getTokenStoreUrl(),
                        params.getClientId(),
                        params.getClientSecret(),
                        params.getRedirectUrlBase(), // base URL to redirect to
                        params.getRedirectUrlPort(), // port to redirect to
                        params.getRedirectUrlContextPath(), // context path of the redirect url
                        params.getLoginTimeout(), // timeout for the login action
                        params.getUserNameAttributeName(),
                        params.getRolesAttributeName(),
                        params.getMinimalRoles(),
                        params.getAdditionalScopes()
                );
                username = ijcOidAuth.getPrincipal();
                if (username != null) {
                    props.put("ijc.username", username);
                }
                token = new IjcOidAuthenticationToken(username,
                        ijcOidAuth.getRoles(),
                        ijcOidAuth.getException()
                );
                break;
            default:
                throw new IllegalStateException("No valid authentication policy defined");
        }
        //log on the database
        try {
            // Order matters here. The authentication is stored in the interceptor and the user is
            // injected into the login service before the schema check and loginMe. A lock is
            // therefore only attempted for a user who authenticated and a schema that exists.
            ProviderManager pm = ctx.getBean("authenticationManager", ProviderManager.class);
            AuthenticationInterceptor authIntercept = ctx.getBean("authenticationInterceptor", AuthenticationInterceptor.class);
            Authentication authentication = pm.authenticate((Authentication) token);
            authIntercept.setAuthentication(authentication);

            loginServiceImpl = ctx.getBean("userLoginService", IJCUserLoginServiceEx.class);
            // Holds the name recorded by the token branch above. It can be null, for example with
            // a username policy that had no stored or typed name.
            String whoAmI = (String) props.get("ijc.username");
            Collection<? extends GrantedAuthority> roles = authentication.getAuthorities();
            loginServiceImpl.injectWhoAmI(whoAmI, roles.toArray(new GrantedAuthority[roles.size()]));

            DBSchemaManager schemaManager = ctx.getBean("dbSchemaManager", DBSchemaManager.class);
            databasePlatform.checkSchemaExistence(schemaManager.getSchemaId());

            boolean allowUserToLogInMoreThanOnce = props.getProperty(
                    SECRET_BACKDOOR_ALLOWS_USER_TO_LOG_MORE_THAN_ONCE) != null;
            if (allowUserToLogInMoreThanOnce) {
                // Secret backdoor: if we can't lock the db, we just print a warning message
                try {
                    // With the multi-login property set, an existing lock does not stop the login;
                    // the exception goes only to the log, with its stack trace at FINE level.
                    loginServiceImpl.loginMe();
                } catch (AlreadyLoggedException exc) {
                    LOGGER.log(Level.INFO,
                            "Secret backdoor for logging users more than once used. Be careful!");
                    LOGGER.log(Level.FINE, "Logging call site stack trace", exc);
                }
            } else {
                // NO-BACKDOOR: in this case, if a database is already locked, we throw
                // AlreadyLoggedException from loginServiceImpl.loginMe().
                loginServiceImpl.loginMe();
            }

            // The cleaner is pushed only after loginMe returned. With the multi-login property the
            // cleaner gets null, so cleanup only closes the schema manager and does not log out.
            Stack<StateCleaner> allCleaners = getCleaners();
            allCleaners.push(new SchemaCleaner(schemaManager,
                    allowUserToLogInMoreThanOnce ? null : loginServiceImpl));

            // Runs before the upgrade checks, so remembered credentials are saved even when a
            // Derby upgrade state follows.
            storeOptions();
            if (schemaManager.getDatabasePlatform().getDBInfo().getDBType() == DBType.DERBY) {
                String[] versions = new String[2];
                // versions is filled only when an upgrade is needed: index 0 holds the engine
                // version and index 1 the database version.
                if (derbyNeedsUpgrade(schemaManager.getDataSource(), versions)) {
                    setLastStepInfo(new StepInfoImpl(ConnectType.DATABASE.getSuccConnectMsg(), true));
                    return new UpgradeDerbyDb(getPropsProvider(), allCleaners, versions[0], versions[1]);
                }
                // The Derby path never uses schema refresh settings.
                return upgradeIjcSchema(schemaManager, allCleaners, authentication, null);
            } else {
                // May be null when refresh is not fully configured; the username and password are
                // null for the anonymous, Kerberos and OID branches.
                SchemaRefreshProperties schemaRefreshProperties = getSchemaRefreshProperties(username, password);
                return upgradeIjcSchema(schemaManager, allCleaners, authentication, schemaRefreshProperties);
            }

        }//This is when someone is alredy logged on the database
        catch (AlreadyLoggedException exc) {
            // No cleaner was pushed on this path. AlreadyLoggedState receives this state and the
            // login service instead.
            setLastStepInfo(new StepInfoImpl(exc.getMessage(), false));
            return new AlreadyLoggedState(getPropsProvider(), props, this, loginServiceImpl, getCleaners());
        } //when the schema does not exist
        catch (SchemaDoesNotExistException exc) {
            // Runs the cleaners stacked so far and sends the wizard back to the initial state.
            cleanUp(env);
            LOGGER.log(Level.INFO, "This is the default schema name: {0} ",
                    ((DatabasePlatformX) databasePlatform).getDefaultSchemaName());
            setLastStepInfo(new StepInfoImpl(exc.getMessage(), false));
            return new InitState(getPropsProvider());
        } catch (Exception exc) {
            // For a BadCredentialsException the message is replaced: MSG_NTLMNotAllowedException
            // when only Kerberos was allowed and it failed, otherwise MSG_kerberosFailedUsingNTLM
            // under IJC_IAM_DB. Every other failure keeps the exception's own message.
            String message = exc.getMessage();
            if (exc instanceof BadCredentialsException && doesKerberosOnlyFailed) {
                message = getMsg("MSG_NTLMNotAllowedException");
            } else if (policy == AuthenticationPolicy.IJC_IAM_DB
                    && exc instanceof BadCredentialsException) {
                message = getMsg("MSG_kerberosFailedUsingNTLM");
            }
            setLastStepInfo(new StepInfoImpl(message, exc));
            // loginServiceImpl is non-null once a previous attempt reached the login service bean.
            // Logout errors are only logged, so they cannot hide the original failure.
            if (loginServiceImpl != null) {
                try {
                    loginServiceImpl.logoutMe();
                } catch (Exception exc2) {
                    LOGGER.log(Level.INFO, "Exception when logging off. ", exc2);
                }
            }
            // With the show-options setting NEVER, no retry form can appear, so the state cleans
            // up and returns to the initial state.
            if (SproviderUtils.getShowOptions(props, ConnectType.IJC) == DBImplSchemaProvider.ShowOpts.NEVER) {
                LOGGER.log(Level.INFO, "Never show IJC username/password dialog.", exc);
                cleanUp(env);
                setLastStepInfo(new StepInfoImpl(exc.getMessage(), false));
                return new InitState(getPropsProvider());
            }
            if (options != null) {
                // The form's cleared keys are dropped from props before createOptions(true), so
                // the rebuilt form does not start from values the form marks to clear. Returning
                // this shows the form again for a retry.
                for (String key : options.getPropertiesToClear()) {
                    props.remove(key);
                }
            }
            createOptions(true);
            return this;
        }
    }

    /**
     * Refresh needs both ijc.schema.refresh.id and at least one server URL. With neither it
     * returns null quietly. With only one it logs a warning naming the missing key and returns
     * null. The http warning flag defaults to true when its key is absent.
     */
    private SchemaRefreshProperties getSchemaRefreshProperties(String username, String password) throws IOException {
        Properties providerProps = getPropsProvider().readProperties();
        String serverSchemaId = providerProps.getProperty("ijc.schema.refresh.id");
        ImmutableList<String> serverUrls = getServerUrls(providerProps);
        boolean hasSchemaId = serverSchemaId != null;
        boolean hasUrl = !serverUrls.isEmpty();
        if (!hasSchemaId && !hasUrl) {
            LOGGER.log(Level.FINE, "Schema refresh not configured");
            return null;
        } else {
            if (!hasSchemaId && hasUrl) {
                reportWarning(getMsg("WARN_NoSchemaId", "ijc.schema.refresh.id"));
                return null;
            } else if (hasSchemaId && !hasUrl) {
                reportWarning(getMsg("WARN_NoServerUrl", "ijc.schema.refresh.url"));
                return null;
            }
        }
        boolean httpWarning = Boolean.parseBoolean(
                providerProps.getProperty("ijc.schema.refresh.http.warning",
                        String.valueOf(true)));
        return new SchemaRefreshProperties(username, password, serverUrls,
                serverSchemaId, httpWarning);
    }

    /**
     * The upgrade step is built and the success message is set first. If the cartridge is
     * installed but not running, a message state is returned that is given the step. A cartridge
     * JChem table version difference is only logged.
     */
    private SchemaProviderImpl.StateEx upgradeIjcSchema(DBSchemaManager schemaManager, Stack<StateCleaner> allCleaners, Authentication authentication, SchemaRefreshProperties refreshProps) {
        UpgradeIJCSchema step = new UpgradeIJCSchema(getPropsProvider(), allCleaners, authentication, ctx, props, refreshProps);
        setLastStepInfo(new StepInfoImpl(ConnectType.IJC.getSuccConnectMsg(), true));
        DBDatabaseInfo dbInfo = schemaManager.getDatabasePlatform().getDBInfo();
        if (dbInfo.isCartridgeInstalled()) {
            if (!dbInfo.isCartridgeRunning()) {
                return new GenericMessageState(
                        getMsg("TITLE_CartServerNotRunning"), getMsg("MSG_CartServerNotRunning"),
                        getPropsProvider(), props, step, getCleaners());
            }
            Integer versionDiff = dbInfo.isCartridgeJChemTableVersionCurrent();
            if (versionDiff != null && versionDiff != 0) {
                LOGGER.log(Level.INFO, getMsg("MSG_CartDifferentJCVersion"));
            }
        }
        return step;
    }

    /**
     * Picks the first matching provider in the manager's order. If none is found, the
     * IllegalStateException message lists all providers.
     */
    private IjcOidAuthenticationProvider getIjcOidAuthenticationProvider() {
        ProviderManager pm = ctx.getBean("authenticationManager", ProviderManager.class);
        List<AuthenticationProvider> authProviders = pm.getProviders();

        for (AuthenticationProvider authProvider : authProviders) {
            if (authProvider instanceof IjcOidAuthenticationProvider ijcOidAuthenticationProvider) {
                return ijcOidAuthenticationProvider;
            }
        }
        throw new IllegalStateException(getMsg("MSG_NoIjcOidAuthenticationProviderFound", authProviders));
    }

    /**
     * Reads ijc.schema.refresh.url, then url1, url2 and so on, stopping at the first numbered key
     * that is missing or empty. Example: url, url1 and url3 set gives [url, url1], because url2
     * ends the loop. An empty unsuffixed key does not stop url1 from being read.
     */
    private ImmutableList<String> getServerUrls(Properties providerProps) {
        ImmutableList.Builder<String> urlsBuilder = ImmutableList.builder();
        addBaseUrl(providerProps, urlsBuilder, "");
        int i = 1;
        while (addBaseUrl(providerProps, urlsBuilder, String.valueOf(i++))) {
        }
        return urlsBuilder.build();
    }

    private boolean addBaseUrl(Properties providerProps, ImmutableList.Builder<String> builder, String postFix) {
        String baseUrl = providerProps.getProperty("ijc.schema.refresh.url" + postFix);
        if (!Strings.isNullOrEmpty(baseUrl)) {
            builder.add(baseUrl);
            return true;
        }
        return false;
    }

    /**
     * Compares Derby's stored DataDictionaryVersion with the engine's major.minor version.
     * Example: engine 10.14 with dictionary "10.11" fills versions and returns true. When no row
     * comes back, the method returns false. The result set closes with its statement.
     */
    private boolean derbyNeedsUpgrade(DataSource ds, String versions[]) throws SQLException {
        try (Connection connection = ds.getConnection();
             PreparedStatement ps = connection.prepareStatement(
                     "select syscs_util.syscs_get_database_property(p) from (values 'DataDictionaryVersion') props(p)")) {
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                String dataDictionaryVersion = rs.getString(1);
                DatabaseMetaData dbm = connection.getMetaData();
                String engineVersion = dbm.getDatabaseMajorVersion() + "." + dbm.getDatabaseMinorVersion();
                if (!dataDictionaryVersion.equals(engineVersion)) {
                    LOGGER.log(Level.INFO, "An older Derby database detected: engine={0}, database={1}",
                            new Object[]{engineVersion, dataDictionaryVersion});
                    versions[0] = engineVersion;
                    versions[1] = dataDictionaryVersion;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only a form has properties to persist. rewriteProperties writes the form's rewrite keys and
     * removes its clear keys. An IOException is only logged, so the login still proceeds.
     */
    private void storeOptions() {
        if (options != null) {
            try {
                getPropsProvider().rewriteProperties(options.getPropertiesToRewrite(), options.getPropertiesToClear());
            } catch (IOException exc) {
                LOGGER.log(Level.WARNING, "Error when saving properties", exc);
            }
        }
    }

    private static void reportWarning(String msg) {
        // The RuntimeException is attached only so the log shows the call-site stack of the
        // warning.
        LOGGER.log(Level.WARNING, msg, new RuntimeException(msg));
    }

    private static String getMsg(String bundle) {
        return NbBundle.getMessage(ConnectedToDBState.class, bundle);
    }

    private static String getMsg(String bundle, Object param) {
        return NbBundle.getMessage(ConnectedToDBState.class, bundle, param);
    }

    /**
     * Undoes a successful login when the wizard cleans up. It logs out first, if a login service
     * was given, and then closes the schema manager.
     */
    private static class SchemaCleaner implements StateCleaner {

        private final DBSchemaManager manager;

        private final IJCUserLoginServiceEx loginServiceImpl;

        SchemaCleaner(DBSchemaManager manager, IJCUserLoginServiceEx loginServiceImpl) {
            this.manager = manager;
            this.loginServiceImpl = loginServiceImpl;
        }

        @Override
        public void cleanUpState(DFEnvironmentRO env) {
            if (loginServiceImpl != null) {
                loginServiceImpl.logoutMe();
            }
            manager.close();
        }

    }
}
