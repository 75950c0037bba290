/*
 * Decides, after login, whether the user opens the schema in exclusive single-user editing mode or
 * in shared mode, then reads the schema and returns the states that follow. The constructor
 * resolves beans from the Spring context, registers the user's identity and authorities with the
 * login service, and builds the options through createOptions. proceedToNextState takes the DDL
 * lock when single-user mode is chosen and reads the schema inside the schema-loading thread
 * context. It then attaches capabilities according to the user's roles. It returns an InitState
 * when a JChem upgrade is pending but not allowed, otherwise a ProxyState of upgrade,
 * metadata-refresh and cache-registration states; on any exception it cleans up and returns
 * itself.
 */
package com.im.df.impl.db.sprovider;

import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.chemaxon.dif.db.spi.ddl.DFSchemaAccess;
import com.chemaxon.ijc.db.dao.schema.api.IjcLoggingDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.im.commons.Pair;
import com.im.commons.base.ThreadContext;
import com.im.commons.db.AbstractDatabasePlatform;
import com.im.commons.db.DatabasePlatform;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.EnvUtils;
import com.im.commons.sharing.Roles;
import com.im.df.api.capabilities.IJCUserDetailsService;
import com.im.df.api.capabilities.IJCUserLoginServiceAdmin;
import com.im.df.api.capabilities.UpdatePasswordService;
import com.im.df.api.ddl.DFCapability;
import com.im.df.api.friend.capabilities.DFSchemaConfiguration;
import com.im.df.api.friend.server.SchemaRefreshProperties;
import com.im.df.api.support.DFUserLoginInfo;
import com.im.df.api.support.DFUserLoginInfos;
import com.im.df.impl.db.DtoToSchema;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.df.impl.db.persist.IJCRolesInfoServiceImpl;
import com.im.df.impl.db.persist.IJCUserLoginServiceEx;
import com.im.df.impl.db.persist.LoggingDaoEvents;
import com.im.ijcs.api.DFConfiguration;
import com.im.ijcs.api.ddl.DDLService;
import com.im.ijcs.api.ddl.dto.ModelInfo;
import com.im.ijcs.api.ddl.dto.SchemaInfo;
import com.im.ijcs.api.util.DFUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.springframework.context.ApplicationContext;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.util.StopWatch;

class DDLModeSelectionState extends AbstractState {
  private static final Logger LOGGER = Logger.getLogger(DDLModeSelectionState.class.getName());
  /**
   * Read once per instance; in backend mode no DDL lock owner is looked up and no lock is taken.
   */
  private final boolean isConnectBackendMode = DFConfiguration.isConnectBackendMode();
  private final Authentication auth;
  /**
   * Null when no mode choice is offered; proceedToNextState then takes single-user mode from
   * ddlRole instead of the options.
   */
  private DDLModeSelectionStateOpts options;
  private final Properties props;
  private final ApplicationContext ctx;
  private final IJCUserLoginServiceAdmin loginServiceImpl;
  /**
   * Only the NEVER branch of createOptions can set this to true.
   */
  private boolean ddlRole;
  /**
   * Refreshed at the start of each proceedToNextState and read by readSchema when it builds
   * DtoToSchema.
   */
  private boolean adminRole;
  private final String username;
  private final DDLService ddlService;
  private final DatabasePlatform databasePlatform;
  private final SchemaRefreshProperties schemaRefreshProps;

  DDLModeSelectionState(DBImplSchemaProvider.PropsProvider propsProvider, Properties props, ApplicationContext ctx, final Authentication auth, Stack<StateCleaner> cleaners, SchemaRefreshProperties schemaRefreshProps) {
    super(propsProvider, createName(props), NbBundle.getMessage(DDLModeSelectionState.class, "MSG_continue"), NbBundle.getMessage(DDLModeSelectionState.class, "MSG_selChemaEditMode"), cleaners); // NOI18N
    this.props = props;
    this.ctx = ctx;
    this.auth = auth;
    // The user name is mandatory; without it construction fails before any bean is fetched.
    this.username = props.getProperty("ijc.username");
    if (username == null) {
      throw new IllegalStateException(NbBundle.getMessage(DDLModeSelectionState.class, "EXC_userMustBeSpec"));
    }
    this.databasePlatform = ctx.getBean("databasePlatform", DatabasePlatform.class);
    this.ddlService = ctx.getBean("ddlService", DDLService.class);
    this.loginServiceImpl = ctx.getBean("userLoginServiceAdmin", IJCUserLoginServiceAdmin.class);
    Collection<? extends GrantedAuthority> roles = auth.getAuthorities();
    ((IJCUserLoginServiceEx) loginServiceImpl).injectWhoAmI(props.getProperty("ijc.username"), roles.toArray(new GrantedAuthority[roles.size()]));
    createOptions();
    this.schemaRefreshProps = schemaRefreshProps;
  }

  private static String createName(Properties props) {
    // Falls back to "?" when the schema.name property is absent.
    return NbBundle.getMessage(DDLModeSelectionState.class, "LBL_DDLModeSelectionStateName", props.getProperty("schema.name", "?"));
  }

  /**
   * Resets options and ddlRole, so a call after a failed attempt starts from scratch. Users with
   * neither EDIT_SCHEMA nor ADMIN, or users blocked by another DDL lock owner, keep null options
   * and false ddlRole, which means shared mode.
   */
  private void createOptions() {
    options = null;
    ddlRole = false;
    if (!SproviderUtils.containsRole(auth, Roles.EDIT_SCHEMA) && !SproviderUtils.containsRole(auth, Roles.ADMIN)) {
      return;
    }
    String me = loginServiceImpl.whoAmI();
    List<DFUserLoginInfo> connectedOnly = Lists.newArrayList(DFUserLoginInfos.filterLogins(loginServiceImpl.getAllLogins(), true, false, me));
    String currentDDLEditor = isConnectBackendMode ? null : loginServiceImpl.findCurrentDDLLockOwner();
    if (currentDDLEditor != null) {
      // A lock already held by the same user does not block; the method carries on as if the lock
      // were left over.
      if (!me.equals(currentDDLEditor)) {
        LOGGER.log(Level.INFO, "User {0} is already in admin-mode. Only one user can go into admin-mode", currentDDLEditor); // NOI18N
        return;
      } else {
        LOGGER.log(Level.INFO, "User {0} was locked. Probably previous admin-mode session crashed", currentDDLEditor); // NOI18N
      }
    }
    String showOptsProp = props.getProperty("showoptions.user-mode", DBImplSchemaProvider.ShowOpts.DEFAULT.toString());
    LOGGER.log(Level.INFO, "showoptions.user-mode = {0}", showOptsProp); // NOI18N
    // Only the property value is upper-cased, so "never" matches. Example: NEVER with
    // showoptions.user-mode.admin unset gives ddlRole true, so the user enters single-user mode
    // without being asked.
    if (showOptsProp.toUpperCase().equals(DBImplSchemaProvider.ShowOpts.NEVER.toString())) {
      ddlRole = Boolean.valueOf(props.getProperty("showoptions.user-mode.admin", Boolean.TRUE.toString()));
      return;
    }
    options = new DDLModeSelectionStateOpts(connectedOnly);
    // Starts non-editable, so single-user mode is used only if setSchemaEditable(true) is called
    // before proceedToNextState.
    options.setSchemaEditable(false);
  }

  @Override
  public SchemaProviderImpl.StateEx proceedToNextState(final DFEnvironmentRO env) {
    final Stack<StateCleaner> allCleaners = getCleaners();
    SchemaCleaner cleaner = null;
    try {
      adminRole = SproviderUtils.containsRole(auth, Roles.ADMIN);
      boolean dmlEditorRole = SproviderUtils.containsRole(auth, Roles.EDIT_DATA);
      final boolean singleUser = options == null ? ddlRole : options.isSchemaEditable();
      boolean ddlEditorRole = SproviderUtils.containsRole(auth, Roles.EDIT_SCHEMA);
      // The DDL lock is taken before the schema is read, so an editing session holds it for the
      // whole load.
      if (singleUser && !isConnectBackendMode) { // LOCK only if we want to edit; no "schema-edit-mode" in backend mode
        ((IJCUserLoginServiceEx) loginServiceImpl).lockSchemaDDL();
        // This cleaner gets the login service so its cleanup releases the lock; the other branch
        // passes null, and its cleanup skips unlocking.
        cleaner = new SchemaCleaner(ddlService, databasePlatform, (IJCUserLoginServiceEx) loginServiceImpl);
      } else { // no lock
        cleaner = new SchemaCleaner(ddlService, databasePlatform, null);
      }
      // Single-element arrays let the lambda hand back its result and its IOException, which the
      // Runnable cannot throw; the exception is rethrown after the context ends.
      @SuppressWarnings("unchecked") Pair<DFSchemaAccess, Boolean>[] pair = new Pair[1];
      IOException[] exc = new IOException[1];
      try {
        ThreadContext.runInContext(() -> {
          try {
            // The schema is loaded for DDL editing only when single-user mode, the EDIT_SCHEMA
            // role and its license all hold.
            pair[0] = readSchema(singleUser && ddlEditorRole && SproviderUtils.isRoleLicensed(Roles.EDIT_SCHEMA), dmlEditorRole, env);
          } catch (IOException ex) {
            exc[0] = ex;
          }
        }, AbstractDatabasePlatform.getLoadingSchemaContext());
      } finally {
        // Runs even when reading fails, so caches for this connection URL are always cleared after
        // the load attempt.
        String url = ((BaseDataSource) databasePlatform.getDataSource()).getConnectionUrl();
        AbstractDatabasePlatform.clearAllCaches(url);
      }
      if (exc[0] != null) {
        throw exc[0];
      }
      DFSchemaAccess schemaAccess = pair[0].first;
      final boolean isRefreshIjcMetadata = pair[0].second;
      if (ddlService.isLoggingEnabled()) {
        IjcLoggingDao dao = IjcSchemaDaoFactory.getInstance()
          .createIjcLoggingDao(databasePlatform);
        new LoggingDaoEvents(dao).logUserLoggedIn(username, ddlService.getSchemaInfo().getId());
      }
      // Only the extended props provider can contribute an extra capability, and a null capability
      // is skipped.
      if (getPropsProvider() instanceof DBImplSchemaProvider.PropsProviderExtra) {
        DBImplSchemaProvider.PropsProviderExtra extra = (DBImplSchemaProvider.PropsProviderExtra) getPropsProvider();
        DFCapability cap = extra.getCapabilityToAddToSchema();
        if (cap != null) {
          schemaAccess.addCapability(cap);
        }
      }
      IJCUserDetailsService userDetailsService = null;
      if (ctx.containsBean("userDetailsService")) {
        userDetailsService = ctx.getBean("userDetailsService", IJCUserDetailsService.class);
      }
      schemaAccess.addCapability(new IJCRolesInfoServiceImpl(databasePlatform));
      if (ctx.containsBean("updatePasswordService")) {
        UpdatePasswordService updatePasswordService = ctx.getBean("updatePasswordService", UpdatePasswordService.class);
        schemaAccess.addCapability(updatePasswordService);
      }
      if (schemaRefreshProps != null) {
        schemaAccess.addCapability(schemaRefreshProps);
      }
      // Admins with a licensed ADMIN role get the admin login service and user details; everyone
      // else gets the plain login service.
      if (adminRole && SproviderUtils.isRoleLicensed(Roles.ADMIN)) { // can edit data and ddl
        DFCapability loginServiceAdmin = ctx.getBean("userLoginServiceAdmin", DFCapability.class);
        schemaAccess.addCapability(loginServiceAdmin);
        if (userDetailsService != null) {
          schemaAccess.addCapability(userDetailsService);
        }
      } else { // can not edit ddl
        DFCapability loginService = ctx.getBean("userLoginService", DFCapability.class);
        schemaAccess.addCapability(loginService);
      }
      DBSchemaImpl schema = (DBSchemaImpl) schemaAccess.getSchema();
      final UpgradeJChemIterator upgraderIterator = new UpgradeJChemIterator(schema);
      cleaner.setUpgradeJChemIterator(upgraderIterator);
      // Example: single-user mode with EDIT_SCHEMA but without ADMIN gives false, so a pending
      // upgrade sends the user back to InitState.
      boolean canUpgradeJChem = singleUser && ddlEditorRole && adminRole;
      List<SchemaProviderImpl.StateEx> states = new ArrayList<>();
      if (upgraderIterator.hasNext()) {
        if (!canUpgradeJChem) {
          String reason;
          // When the roles are sufficient and only single-user mode is missing, the message lists
          // the other connected users.
          if (ddlEditorRole && adminRole && !singleUser) {
            LOGGER.log(Level.INFO, "Cannot upgrade JChem, because not in single user mode. Some other is probably logged in."); // NOI18N
            Iterable<DFUserLoginInfo> users = DFUserLoginInfos.filterLogins(loginServiceImpl.getAllLogins(), true, false, username);
            String allConnectedUsers = Joiner.on(", ").join(DFUserLoginInfos.getUsernames(users)); // NOI18N
            reason =  NbBundle.getMessage(DDLModeSelectionState.class, "MSG_CannotUpgradeJChem_SUMode", allConnectedUsers);
          } else {
            LOGGER.log(Level.INFO, "Cannot upgrade JChem. ddlEditorRole={0} adminRole={1}", new Object[]{ddlEditorRole, adminRole}); // NOI18N
            reason =  NbBundle.getMessage(DDLModeSelectionState.class, "MSG_CannotUpgradeJChem_Roles");
          }
          // Releases the lock and closes the upgrade iterator before the restart; the cleaner is
          // still non-null here, so the finally block pushes it onto the stack as well.
          if (cleaner != null) {
            cleaner.cleanUpState(env);
          }
          cleanUp(env);
          String msg =  NbBundle.getMessage(DDLModeSelectionState.class, "MSG_CannotUpgradeJChem_part", reason);
          setLastStepInfo(new StepInfoImpl(msg, false));
          return new InitState(getPropsProvider());
        }
        // Caching is switched off before the upgrade state is queued.
        switchCachingOff(singleUser, schema, env);
        String msg =  NbBundle.getMessage(DDLModeSelectionState.class, "MSG_logSuccUpgradePrep");
        setLastStepInfo(new StepInfoImpl(msg, true));
        states.add(new UpgradeJChemTablesState(props, getPropsProvider(), schema, upgraderIterator, allCleaners));
      }
      // A metadata refresh is queued only for users allowed to upgrade and only when the model
      // reported that one is needed.
      if (canUpgradeJChem) {
        if (isRefreshIjcMetadata) {
          states.add(new IjcMetadataRefresh(getPropsProvider(), schema, allCleaners));
        }
      }
      switchCachingOff(singleUser, schema, env);
      String msg =  NbBundle.getMessage(DDLModeSelectionState.class, "MSG_schemaModeSelected");
      setLastStepInfo(new StepInfoImpl(msg, true));
      // Cache registration is always the last state; the ProxyState runs the states in list order.
      states.add(new RegisterCacheState(getPropsProvider(), props, schema, allCleaners));
      return new ProxyState(states.toArray(new SchemaProviderImpl.StateEx[states.size()]));

    } catch (Exception exc) {
      setLastStepInfo(new StepInfoImpl(exc.getMessage(), exc));
      if (cleaner != null) {
        cleaner.cleanUpState(env);
        cleaner = null;
      }
      createOptions();
      return this;
    } finally {
      // A cleaner that survives is kept on the shared stack so later teardown can undo this step.
      if (cleaner != null) {
        allCleaners.push(cleaner);
      }
    }
  }

  @Override
  public Object getOptions() {
    return options;
  }

  /**
   * Acts only in single-user mode on a schema in CACHING mode, restoring the previous performance
   * mode under a schema lock. The lock is released even if the mode change throws.
   */
  private static void switchCachingOff(final boolean singleUser, final DBSchemaImpl schema, final DFEnvironmentRO env) {
    if (singleUser) {
      if (schema.getPerformanceMode() == SchemaInfo.PerformanceMode.CACHING) {
        SchemaInfo.PerformanceMode prev = schema.getPreviousPerformanceMode();
        LOGGER.log(Level.INFO, "In single user mode caching is automatically switched off => {0}", prev); // NOI18N
        String lockName = NbBundle.getMessage(DDLModeSelectionState.class, "MSG_SwitchingPerfModeTo", prev.toString());
        DFLock lock = schema.getLockable().obtainLock(lockName);
        try {
          DFEnvironmentRW envRW = EnvUtils.createRWFromRO(env, lock);
          String msg =  NbBundle.getMessage(DDLModeSelectionState.class, "MSG_SwitchingCachingOff");
          env.getFeedback().addMessage(DFFeedback.Type.PROGRESS_MESSAGE, msg, null);
          schema.setPerformanceMode(prev, envRW);
        } finally {
          if (lock != null) {
            lock.release();
          }
        }
      }
    }
  }

  /**
   * The timing is split into two phases, fetching the model DTOs and assembling the schema, and
   * both are logged together. The boolean in the result is the model's flag for whether IJC
   * metadata needs refreshing.
   */
  private Pair<DFSchemaAccess, Boolean> readSchema(boolean ddlEditorRole, boolean dmlEditorRole, DFEnvironmentRO env) throws IOException {
    StopWatch clock = new StopWatch("Reading IJC Schema");
    clock.start("Building DTOs");
    DFUser me = loginServiceImpl.getMe();
    ModelInfo modelInfo = ddlService.getModel(me, ddlEditorRole, env.getFeedback());
    clock.stop();
    clock.start("Assembling Schema from DTOs");
    DtoToSchema dtoToSchema = new DtoToSchema(ctx, props, adminRole);
    DFSchemaAccess schemaAccess = dtoToSchema.readSchema(modelInfo, ddlEditorRole, dmlEditorRole, env);
    schemaAccess.addCapability(new DFSchemaConfigurationImpl(props));
    clock.stop();
    LOGGER.info(clock.prettyPrint());
    return Pair.of(schemaAccess, modelInfo.isIjcMetadataRefreshNeeded());
  }

  /**
   * Undoes a mode selection: it logs the logout when logging is enabled, releases the DDL lock
   * only if it was given a login service, and closes the upgrade iterator if one was set.
   */
  private static final class SchemaCleaner implements StateCleaner {
    private final DDLService ddlService;
    private final DatabasePlatform databasePlatform;
    private final IJCUserLoginServiceEx loginService;
    private UpgradeJChemIterator upgraderIterator; // may be null
    SchemaCleaner(final DDLService ddlService, final DatabasePlatform databasePlatform, final IJCUserLoginServiceEx loginService) {
      this.ddlService = ddlService;
      this.databasePlatform = databasePlatform;
      this.loginService = loginService;
    }
    /**
     * Set only after the schema has been read; a cleanup that runs earlier skips closing the
     * iterator.
     */
    void setUpgradeJChemIterator(UpgradeJChemIterator iterator) {
      this.upgraderIterator = iterator;
    }
    @Override
    public void cleanUpState(DFEnvironmentRO session) {
      if (ddlService.isLoggingEnabled()) {
        IjcLoggingDao dao = IjcSchemaDaoFactory.getInstance()
          .createIjcLoggingDao(databasePlatform);
        new LoggingDaoEvents(dao).logUserLoggedOut(ddlService.getUserName(), ddlService.getSchemaInfo().getId());
      }
      if (loginService != null) {
        loginService.unlockSchemaDDL();
      }
      if (upgraderIterator != null) {
        upgraderIterator.close();
      }
    }
  }

  /**
   * Exposes the connection properties to the schema by key; a missing key yields an absent
   * Optional rather than null.
   */
  private static final class DFSchemaConfigurationImpl implements DFSchemaConfiguration {
    private final Properties ijsProperties;
    public DFSchemaConfigurationImpl(Properties ijsProperties) {
      this.ijsProperties = ijsProperties;
    }
    @Override
    public Optional<String> getIjsProperty(String key) {
      return Optional.fromNullable(ijsProperties.getProperty(key));
    }
  }
}
