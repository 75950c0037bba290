/*
 * Decides, from the stored schema version, the software version and the user's roles, whether the
 * IJC metadata schema can stay as it is, must be upgraded, or blocks the session, and then runs
 * the upgrade as one step of the schema-provider state machine. The constructor classifies the
 * situation once into a StateType, and proceedToNextState then moves on to a
 * DDLModeSelectionState, falls back to an InitState, waits for confirmation, or runs
 * upgradeIJCSChema inside a transaction. upgradeIJCSChema walks the version chain one step at a
 * time, sends each version to a private routine that runs platform-supplied SQL or DAO calls, and
 * advances the stored version as it goes. The 5.7 to 5.12 step is the most involved: it repeatedly
 * locks IJC_USER, checks other logins, rebuilds the IJC_CUSTOM_ITEMS key, moves IJC_VIEWS aside
 * and copies data back, and each part checks what already exists so an interrupted run can be
 * repeated.
 */
package com.im.df.impl.db.sprovider;

import com.chemaxon.ijc.db.dao.schema.api.IjcLoggingDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcMetadataDao;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaDaoFactory;
import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaVersion;
import com.chemaxon.ijc.db.dao.schema.api.IjcUserDto;
import com.chemaxon.ijc.db.dao.schema.api.IjcUserLoginDao;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.im.commons.db.DatabasePlatformX;
import com.im.commons.db.ddl.DBColInfo;
import com.im.commons.db.ddl.DBConstraintInfo;
import com.im.commons.db.ddl.DBTableInfo;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;
import com.im.commons.sharing.Roles;
import com.im.df.api.SchemaType;
import com.im.df.api.capabilities.IJCUserLoginService;
import com.im.df.api.friend.server.SchemaRefreshProperties;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.ijcs.api.ddl.dto.InfoUtils;
import com.im.ijcs.api.ddl.dto.SchemaInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.openide.util.NbBundle;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.InvalidResultSetAccessException;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.security.core.Authentication;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionException;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * This state performs the upgrade of the IJC schema. The upgrade is performed
 * only if needed, and only if the user has the administrator role.
 * <p>
 * Users without the administrator role can not upgrade; they may continue
 * without an upgrade only if no customizer is needed.
 */
@VisibleForTesting
public class UpgradeIJCSchema extends AbstractState {

  private static final Logger LOGGER = Logger.getLogger(UpgradeIJCSchema.class.getName());

  /**
   * Filled into the MSG_Delimiter message to label which security descriptor, old or new, follows
   * for a schema.
   */
  private static final String OLD_STRING = "old"; //NOI18N
  private static final String NEW_STRING = "new"; //NOI18N
  /**
   * Resolved once when the class loads; every version check here compares against it, and since
   * IjcSchemaVersion is an enum, == and compareTo follow its declaration order.
   */
  private static final IjcSchemaVersion IJC_SW_VERSION = IjcSchemaVersion.getCurrentSoftwareVersion();

  /**
   * Classified once in the constructor; proceedToNextState switches on it, and only
   * UPGRADE_NECESSARY_AND_POSSIBLE leads to an actual upgrade.
   */
  private enum StateType {
    NO_UPGRADE_NEEDED, SOFTWARE_OLDER_THAN_DB, UPGRADE_NECESSARY_BUT_NO_PERMISSIONS, UPGRADE_NECESSARY_AND_POSSIBLE
  };
  private final StateType stateType;
  /**
   * Non-null only for UPGRADE_NECESSARY_AND_POSSIBLE; its confirmation flag gates the upgrade in
   * proceedToNextState.
   */
  private final UpgradeIJCSchemaOpts options;
  private final Authentication auth;
  private final ApplicationContext ctx;
  private final Properties properties;
  private final IjcMetadataDao ijcMetadataDao;
  private final IjcUserLoginDao ijcUserLoginDao;
  private final IjcLoggingDao ijcLoggingDao;
  /**
   * Not final because proceedToNextState clears it after a successful upgrade; every SQL helper
   * below dereferences it.
   */
  private DatabasePlatformX platform;
  /**
   * Set once the user chose to continue despite other logins; from then on ensureNobodyLoggedIn
   * only locks IJC_USER and does not ask again for the lifetime of this instance.
   */
  private boolean loggedInUsersOverruled = false;
  private final SchemaRefreshProperties secProps;

  @VisibleForTesting
  public UpgradeIJCSchema(DBImplSchemaProvider.PropsProvider propsProvider, Stack<StateCleaner> cleaners,
                          Authentication auth,
                          ApplicationContext ctx, Properties properties, SchemaRefreshProperties schemaRefreshProps) {
    super(propsProvider, getMsg("MSG_UpgradeIJCSchemaTitle"), getMsg("MSG_DoUpgradeIJCSchema"), getMsg("MSG_UpgradingIJCSchema"), cleaners);
    this.auth = auth;
    this.ctx = ctx;
    this.properties = properties;
    this.secProps = schemaRefreshProps;
    // The platform bean must be resolved first, since the three DAOs are built against it and
    // initStateType already queries the database through the metadata DAO.
    this.platform = ctx.getBean("databasePlatform", DatabasePlatformX.class);
    this.ijcMetadataDao = IjcSchemaDaoFactory.getInstance().createIjcMetadataDao(platform);
    this.ijcUserLoginDao = IjcSchemaDaoFactory.getInstance().createIjcUserLoginDao(platform);
    this.ijcLoggingDao = IjcSchemaDaoFactory.getInstance().createIjcLoggingDao(platform);
    // Order matters: initOptions reads stateType, so the classification has to happen first.
    this.stateType = initStateType();
    this.options = initOptions();
  }

  /**
   * Reads the stored version and maps it to a StateType. Equal versions need nothing; an UNKNOWN
   * or newer database version means this software cannot work with it. For an older database, a
   * user without ADMIN is let through as NO_UPGRADE_NEEDED only when isCustomizerNeeded is false,
   * which holds only for the VER_20_05_19 database and VER_FUTURE software pair; an admin always
   * gets UPGRADE_NECESSARY_AND_POSSIBLE.
   */
  private StateType initStateType() {
    IjcSchemaVersion databaseVersion = ijcMetadataDao.getDBSchemaVersion();
    if (IJC_SW_VERSION == databaseVersion) {
      return StateType.NO_UPGRADE_NEEDED;
    } else if (databaseVersion == IjcSchemaVersion.UNKNOWN
            || IJC_SW_VERSION.compareTo(databaseVersion) < 0) {
      return StateType.SOFTWARE_OLDER_THAN_DB;
    } else if (!SproviderUtils.containsRole(this.auth, Roles.ADMIN)) {
      return isCustomizerNeeded()
              ? StateType.UPGRADE_NECESSARY_BUT_NO_PERMISSIONS
              : StateType.NO_UPGRADE_NEEDED;
    } else {
      return StateType.UPGRADE_NECESSARY_AND_POSSIBLE;
    }
  }

  /**
   * Options, carrying the message and both versions, exist only when an upgrade will actually run;
   * every other state makes getOptions return null.
   */
  private UpgradeIJCSchemaOpts initOptions() {
    if (this.stateType != StateType.UPGRADE_NECESSARY_AND_POSSIBLE) {
      return null;
    }
    return new UpgradeIJCSchemaOpts(
            NbBundle.getMessage(UpgradeIJCSchema.class, "MSG_UpgradeIJCSchema"),
            IJC_SW_VERSION, ijcMetadataDao.getDBSchemaVersion());
  }

  @Override
  public Object getOptions() {
    return options;
  }

  @Override
  public SchemaProviderImpl.StateEx proceedToNextState(final DFEnvironmentRO env) {
    boolean successful = true;
    switch (stateType) {
      case NO_UPGRADE_NEEDED:
        return createDDLModeSelectionState("MSG_NoIJCSchemaUpgradeNeeded");
      case SOFTWARE_OLDER_THAN_DB:
        return createInitState(env, getMsg("MSG_IJCSchemaNotCompatible"));
      case UPGRADE_NECESSARY_BUT_NO_PERMISSIONS:
        return createInitState(env, getMsg("MSG_UpgradeIJCSchema_Admin"));
      case UPGRADE_NECESSARY_AND_POSSIBLE:
        // The first call for a possible upgrade only asks for confirmation and stays here with
        // canContinue false; the upgrade runs on a later call once the options report it as
        // confirmed.
        if (!options.isUpgradeConfirmed()) {
          StepInfoImpl stepInfo = new StepInfoImpl(getMsg("MSG_ConfirmIJCSchemaUpgrade"), false);
          stepInfo.setCanContinue(false);
          setLastStepInfo(stepInfo);
          return this;
        }
        try {
          // The whole version chain runs in one TransactionTemplate on the txManager bean, so a
          // RuntimeException from any step rolls that transaction back before it is caught below.
          PlatformTransactionManager mgr = ctx.getBean("txManager", PlatformTransactionManager.class);
          TransactionTemplate tt = new TransactionTemplate(mgr);
          tt.execute(new TransactionCallbackWithoutResult() {
            @Override
            protected void doInTransactionWithoutResult(TransactionStatus arg0) {
              upgradeIJCSChema(env);
            }
          });
          String msg = getMsg("MSG_IJCSchemaUpgradeSuccessful");
          StepInfoImpl stepInfo = new StepInfoImpl(msg, successful);
          setLastStepInfo(stepInfo);
          // Cleared only on the success path; on failure this state keeps its platform and is
          // returned, so the upgrade can be attempted again from it.
          platform = null;
          return new DDLModeSelectionState(getPropsProvider(), properties, ctx, auth, getCleaners(), secProps);
        } catch (Exception ex) {
          LOGGER.log(Level.SEVERE, "Upgrade failed", ex);
          setLastStepInfo(new StepInfoImpl(ex.getMessage(), ex));
          return this;
        }
      default:
        throw new IllegalStateException();
    }
  }

  @Override
  public boolean requiresConfirmation() {
    return true;
  }

  @Override
  public boolean isCustomizerNeeded() {
    if (ijcMetadataDao.getDBSchemaVersion() == IjcSchemaVersion.VER_20_05_19 && IJC_SW_VERSION == IjcSchemaVersion.VER_FUTURE) {
      return false;
    }
    return true;
  }

  /**
   * Moves on with a step info marked successful, built from the given bundle key.
   */
  private DDLModeSelectionState createDDLModeSelectionState(String msgKey) {
    StepInfoImpl info = new StepInfoImpl(getMsg(msgKey), true);
    setLastStepInfo(info);
    return new DDLModeSelectionState(getPropsProvider(), properties, ctx, auth, getCleaners(), secProps);
  }

  /**
   * Runs cleanUp before falling back to InitState and marks the step as not continuable, so the
   * user cannot proceed from here.
   */
  private InitState createInitState(DFEnvironmentRO env, String msg) {
    cleanUp(env);
    StepInfoImpl stepInfo = new StepInfoImpl(msg, false);
    stepInfo.setCanContinue(false);
    setLastStepInfo(stepInfo);
    return new InitState(getPropsProvider());
  }

  @VisibleForTesting
  public void upgradeIJCSChema(DFEnvironmentRO env) {
    IjcSchemaVersion databaseVersion = ijcMetadataDao.getDBSchemaVersion();
    while (databaseVersion != IJC_SW_VERSION) {
      switch (databaseVersion) {
        case INITIAL:
          upgradeFrom20to22(env);
          break;
        case VER_2_2:
          upgradeFrom22to54(env);
          break;
        case VER_5_4:
          upgradeSecurityXmls(env);
          break;
        case VER_5_4_20101210:
          upgradeFrom54Rev2To57(env);
          break;
        case VER_5_7:
          updradeFrom57To512(env);
          break;
        case VER_5_12:
          upgradeSecurityXmls(env);
          break;
        case VER_6_2:
          replaceDistinctValuesWithPickList63(env);
          break;
        case VER_6_3:
          upgradeQueryAndListXmls(env);
          break;
        case VER_14_11_17:
          upgradeIjcSecurityUsersTablePasswordLength();
          break;
        case VER_20_05_19:
          upgradeIjcSecurityUsersTableAddPaswordExpires();
          break;
        default:
          throw new IllegalStateException();
      }
      databaseVersion = databaseVersion.getNext();
      // The loop advances on the local variable, so it ends even when the stored version is not
      // written.
      if (isCustomizerNeeded()) {
        // the stored schema version is only advanced when the customizer is needed
        ijcMetadataDao.setSchemaVersionInDB(databaseVersion);
      }
    }
  }

  /**
   * Returns the SQL statement matching the given upgrade key.
   *
   * @param fromVersion from which version we upgrade
   * @param key the key of the SQL statement to upgrade
   * @return the SQL statement or null
   */
  private String getUpgradeCommand(String fromVersion, String key) {
    // The SQL comes from the platform, keyed by the from-version string and a statement key, so
    // each database dialect can supply or leave out its own statement.
    return platform.sqlUpgradeCommand(fromVersion, key);
  }

  /**
   * For optional statements: a null or whitespace-only command is skipped, logging only the
   * finished record and no progress message; any other command runs as in executeCommand.
   */
  private void executeCommandOrNothing(IjcSchemaVersion fromVersion, String key,
                                       String message, DFEnvironmentRO env) {
    String command = getUpgradeCommand(fromVersion.getVersionAsString(), key);
    //if there is no SQL statement, continue with the next one
    if (command == null || command.trim().isEmpty()) {
      LOGGER.log(new LogRecord(Level.FINER, message + "-finished"));
    } else {
      executeSql(command, message, env);
    }
  }

  /**
   * The underlying SQL for a given key MUST exist
   *
   * @param fromVersion from which version
   * @param key the key of the SQL statement
   * @param message bundle key of the progress message
   * @param env environment
   */
  private void executeCommand(IjcSchemaVersion fromVersion, String key,
                              String message, DFEnvironmentRO env) {
    // Passes the looked-up statement straight to executeSql with no empty check, unlike
    // executeCommandOrNothing.
    executeSql(getUpgradeCommand(fromVersion.getVersionAsString(), key),
               message, env);
  }

  /**
   * The message is a bundle key: the FINE record carries the resource bundle so the logger
   * localizes it, the feedback gets the localized text, and only then is the SQL run. The FINER
   * record after it is written only if execute returns without throwing.
   */
  private void executeSql(String sql, String message, DFEnvironmentRO env) {
    LogRecord logRecord = new LogRecord(Level.FINE, message);
    logRecord.setResourceBundle(NbBundle.getBundle(UpgradeIJCSchema.class));
    LOGGER.log(logRecord);
    env.getFeedback().addMessage(DFFeedback.Type.PROGRESS_MESSAGE, UpgradeIJCSchema.getMsg(
            message), null);
    platform.getJdbcTemplate().execute(sql);
    LOGGER.log(new LogRecord(Level.FINER, message + "-finished"));
  }

  private void upgradeFrom20to22(DFEnvironmentRO env) {
    IjcSchemaVersion ver = IjcSchemaVersion.INITIAL;
    // A null table info skips both custom-item commands; the three view and schema commands below
    // run in every case.
    DBTableInfo ti = platform.buildTableInfo(platform.getDefaultSchemaName(), "IJC_CUSTOM_ITEMS",
                                             null, env.getFeedback());
    // description column was missing in 2.0
    if (ti != null && ti.getColumn("DESCRIPTION") == null) {
      executeCommand(ver, "CUSTOM_ITEMS",
                     "MSG_Upgrade_0_CUSTOM_ITEMS", env);
      executeCommand(ver, "VISIBILITY_CUSTOM_ITEMS",
                     "MSG_Upgrade_0_VISIBILITY_CUSTOM_ITEMS", env);
    }
    executeCommand(ver, "VIEWS", "MSG_Upgrade_0_VIEWS", env);
    executeCommand(ver, "SCHEMA", "MSG_Upgrade_0_SCHEMA", env);
    executeCommand(ver, "VISIBILITY_VIEWS",
                   "MSG_Upgrade_0_VISIBILITY_VIEWS", env);
  }

// recreates logging tables and creates authority tables
  private void upgradeFrom22to54(DFEnvironmentRO env) {
    LOGGER.log(Level.INFO, "Upgrading database schema from 22 to 54");
    // The table list is read before the logging tables are recreated, so both authority-table
    // calls get the names as they stood at the start of this step.
    String[] tables = platform.getTableNames(platform.getDefaultSchemaName());
    ijcLoggingDao.deleteTables();
    ijcLoggingDao.createTables();
    env.getFeedback().addMessage(DFFeedback.Type.INFO, getMsg("MSG_logTablesAdded"), null);
    ijcMetadataDao.dropAuthorityTables(tables);
    ijcMetadataDao.createAuthorityTables(tables);
    env.getFeedback().addMessage(DFFeedback.Type.INFO, getMsg("MSG_authoritiesTablesAdded"), null);
    if (ijcMetadataDao.upgradeIJCViewsTable()) {
      env.getFeedback().addMessage(DFFeedback.Type.INFO, getMsg("MSG_IjcViewsTableUpgraded"), null);
    }
  }

  // reports the old and new security descriptors of each upgraded schema
  private void upgradeSecurityXmls(DFEnvironmentRO env) {
    // Each value holds the old descriptor at index 0 and the new one at index 1; an empty map
    // means nothing changed and nothing is reported.
    HashMap<String, List<String>> xMLDescriptors = ijcMetadataDao.upgradeSecurityTemplates();
    if (!xMLDescriptors.isEmpty()) {
      env.getFeedback().addMessage(DFFeedback.Type.INFO, getMsg("MSG_SecurityDescUpgraded"), null);
      env.getFeedback().addMessage(DFFeedback.Type.INFO, getMsg("MSG_SecurityFallbackManual"), null);
      Iterator<String> iterator = xMLDescriptors.keySet().iterator();
      while (iterator.hasNext()) {
        String schemaId = iterator.next();
        List<String> securityDesc = xMLDescriptors.get(schemaId);
        // Each schema is reported as four messages: a delimiter marked old, the old descriptor, a
        // delimiter marked new, and the new descriptor.
        env.getFeedback().addMessage(DFFeedback.Type.INFO,
                                     NbBundle.getMessage(UpgradeIJCSchema.class, "MSG_Delimiter",
                                                         new String[]{schemaId, OLD_STRING}), null);
        env.getFeedback().addMessage(DFFeedback.Type.INFO, securityDesc.get(0), null);
        env.getFeedback().addMessage(DFFeedback.Type.INFO,
                                     NbBundle.getMessage(UpgradeIJCSchema.class, "MSG_Delimiter",
                                                         new String[]{schemaId, NEW_STRING}), null);
        env.getFeedback().addMessage(DFFeedback.Type.INFO, securityDesc.get(1), null);
      }
    }
  }

  private void upgradeQueryAndListXmls(DFEnvironmentRO env) {
    // Delegates this step to Upgrade63to64 with the current platform and environment.
    Upgrade63to64.replaceExtraAttributeWithNewValue(platform, env);
  }

  // Update table only
  private void upgradeIjcSecurityUsersTablePasswordLength() {
    // Databases without IJC_SECURITY_USERS skip this step; the version loop still advances.
    if (!hasSecurityUserTable()) {
      LOGGER.log(Level.FINE, "Skipping the upgrade of IJC_SECURITY_USERS (PASSWORD column) because"
              + " the table does not exist ");
      return;
    }
    // The platform builds the dialect-specific statement for a password column length of 100.
    platform.executeDDL(platform.sqlUpdatePasswordColumn(100), true);
    LOGGER.log(Level.INFO, "Table IJC_SECURITY_USERS (PASSWORD column) successfully updated");
  }

  private void upgradeIjcSecurityUsersTableAddPaswordExpires() {
    if (!hasSecurityUserTable()) {
      LOGGER.log(Level.FINE, "Skipping the upgrade of IJC_SECURITY_USERS (PASSWORD_EXPIRES, PASSWORD_DAYS columns) because"
              + " the table does not exist");
      return;
    }
    // Both columns already present means the step is done, so nothing is altered.
    if (hasPasswordExpiresColumns()) {
      LOGGER.log(Level.FINE, "Table IJC_SECURITY_USERS already updated");
      return;
    }
    try {
      platform.executeDDL(platform.sqlUpdateIJCSecurityUsersAddPasswordExpires(), true);
      platform.executeDDL(platform.sqlUpdateIJCSecurityUsersAddPasswordDays(), true);
      LOGGER.log(Level.INFO, "Table IJC_SECURITY_USERS(PASSWORD_EXPIRES, PASSWORD_DAYS columns) successfully updated");
    } catch (Exception e) {
      LOGGER.log(Level.INFO,
                 "Error occured when updating IJC_SECURITY_USERS (PASSWORD_EXPIRES, PASSWORD_DAYS columns). Already updated?", e);
    }
  }

  private boolean hasPasswordExpiresColumns() {
    LOGGER.fine("Testing presence of password columns");
    try {
      // Selects from the table only to inspect its column metadata; findColumn gives 1-based
      // indexes, so only a positive index counts as present.
      SqlRowSet rowSet = platform.getJdbcTemplate().queryForRowSet("SELECT * FROM IJC_SECURITY_USERS");
      int expiresColumnIndex = rowSet.findColumn("PASSWORD_EXPIRES");
      LOGGER.log(Level.FINE, "PASSWORD_EXPIRES column index: {0}", expiresColumnIndex);
      int daysColumnIndex = rowSet.findColumn("PASSWORD_DAYS");
      LOGGER.log(Level.FINE, "PASSWORD_DAYS column index: {0}", daysColumnIndex);
      if (expiresColumnIndex <= 0 || daysColumnIndex <= 0) {
        return false;
      } else {
        LOGGER.fine("Password columns present");
        return true;
      }
    } catch (InvalidResultSetAccessException ex) {
      LOGGER.fine("Password columns not present");
      return false;
    } catch (Exception ex) {
      LOGGER.log(Level.INFO, "Unexpected error occured when checking IJC_SECURITY_USERS table state", ex);
      return false;
    }
  }

  private boolean hasSecurityUserTable() {
    String[] tables = platform.getTableNames(platform.getDefaultSchemaName());
    // Names are compared case-insensitively, so IJC_SECURITY_USERS matches in upper, lower or
    // mixed case.
    return Stream.of(tables).anyMatch(table -> "IJC_SECURITY_USERS".equalsIgnoreCase(table));
  }

  private void replaceDistinctValuesWithPickList63(DFEnvironmentRO env) {
    ijcMetadataDao.replaceDistinctValuesWithPickList63(env);
  }

  private void upgradeFrom54Rev2To57(DFEnvironmentRO env) {
    // The statement is looked up under the VER_5_7 key.
    executeCommand(IjcSchemaVersion.VER_5_7, "ADD_LOGIN_COUNTER_COLUMN", "MSG_LoginCounterUpgrade", env);
  }

  private void updradeFrom57To512(DFEnvironmentRO env) {
    // Each structural change is followed by another ensureNobodyLoggedIn, which relocks IJC_USER
    // and rechecks logins, and unlockIJCUserIfNeeded releases it where the platform defines an
    // unlock statement. Every step checks what already exists, so a run stopped midway can be
    // repeated.
    try {
      ensureNobodyLoggedIn(env);
      log(Level.INFO, "MSG_512_start");
      // IJC_CUSTOM_ITEMS gets a new primary key (SCHEMA_ID, ID)
      changeCustomItemsPk512(env);
      ensureNobodyLoggedIn(env);
      unlockIJCUserIfNeeded(env);
      
      createSharingTable(env);
      unlockIJCUserIfNeeded(env);
      
      // IJC_VIEWS is renamed to IJC_VIEWS_BACKUP provided IJC_VIEWS is present.
      renameIJCViewsToBackup(env);
      ensureNobodyLoggedIn(env);
      unlockIJCUserIfNeeded(env);
      
      // Now that IJC_VIEWS_BACKUP holds the old data, we create an empty IJC_VIEWS.
      createFakeViewsTable(env);
      ensureNobodyLoggedIn(env);

      // Optional platform statement run just before the data copy; dialects without it skip the
      // step.
      executeCommandOrNothing(IjcSchemaVersion.VER_5_12, "LOCK_FOR_DATA_COPY", "MSG_512_UnlockTable", env);
      
      // views from IJC_VIEWS_BACKUP are copied and their sharing translated
      copyDataAndFinish512InTransaction(env);
      log(Level.INFO, "MSG_512_finish");
    } finally {
      // unlock also when the upgrade is interrupted
      unlockIJCUserIfNeeded(env);
    }
  }

  private void lockIjcUserTable(DFEnvironmentRO env) {
    // LOCK_IJC_USER must exist for every platform, since it runs through executeCommand.
    executeCommand(IjcSchemaVersion.VER_5_12, "LOCK_IJC_USER", "MSG_512_LockTable", env);
  }

  /**
   * Checks whether there are any active logins of other users or schemas. If
   * any are found, presents a dialog to the user, which lists them all and
   * allows the user to chose between canceling an upgrade or continuing. In
   * any case, IJC_USER is locked.
   *
   * @param env environment
   * @throws UsersLoggedInException user canceled upgrade process
   */
  private void ensureNobodyLoggedIn(DFEnvironmentRO env) throws UsersLoggedInException {
    // Locking comes first and happens on every call, even after the user has already chosen to
    // continue.
    lockIjcUserTable(env);
    if (loggedInUsersOverruled) {
      return;
    }
    IJCUserLoginService ls = ctx.getBean("userLoginService", IJCUserLoginService.class);
    String schemaId = ctx.getBean("schemaId", String.class);
    // A fresh InitState is used only to compute the schema type attached to each reported schema.
    SchemaType schType = new InitState(getPropsProvider()).computeSchemaType();
    // Keyed by schema id and insertion-ordered, so schemas reach the dialog in the order their
    // first login was returned.
    Map<String, SchemaTransferObject> stos = Maps.newLinkedHashMap();
    for (IjcUserDto login : ijcUserLoginDao.getCurrentLoginsAllSchemas()) {
      // Only the current user's login to this very schema is ignored; the same user logged in to
      // another schema still counts.
      if (ls.whoAmI().equals(login.getUsername()) && schemaId.equals(login.getSchemaId())) {
        // our own login in this schema
        continue;
      }
      SchemaInfo schemaInfo = InfoUtils.unmarshall(login.getSchemaXml(), SchemaInfo.class);
      // Throws IllegalStateException if the stored schema XML names a different id than the login
      // row.
      Preconditions.checkState(schemaInfo.getId().equals(login.getSchemaId()));
      SchemaTransferObject sto;
      if (stos.containsKey(login.getSchemaId())) {
        sto = stos.get(login.getSchemaId());
      } else {
        sto = new SchemaTransferObject(schType, login.getSchemaId(), schemaInfo.getName());
        stos.put(login.getSchemaId(), sto);
      }
      sto.addUser(login.getUsername());
    }
    if (!stos.isEmpty()) {
      log(Level.WARNING, "MSG_usersLoggedIn");
      // The dialog lists the other logins grouped by schema; declining throws, and accepting
      // suppresses further checks through loggedInUsersOverruled.
      boolean canContinue = UsersLoggedInDialogProvider.getDefault().display(stos.values());
      if (!canContinue) {
        throw new UsersLoggedInException(NbBundle.getMessage(UpgradeIJCSchema.class, "ERR_loggedIn"));
      } else {
        loggedInUsersOverruled = true;
      }
    }
  }

  /**
   * Moves the IJC_CUSTOM_ITEMS primary key from (SCHEMA_ID, ITEM_ID, ID) to (SCHEMA_ID, ID), while
   * a temporary unique constraint on the old columns keeps rows distinct between dropping and
   * re-adding the key. Traced for an unchanged 5.7 table: the key is the three old columns and
   * IJC_CUSTOM_ITEMS_UNIQUE is absent, so PK1 adds the constraint, PK2 drops the old key, PK3 adds
   * the new key and PK4 removes the constraint.
   */
  private void changeCustomItemsPk512(DFEnvironmentRO env) {
    DBTableInfo customItems = platform.buildTableInfo(platform.getDefaultSchemaName(),
                                                      "IJC_CUSTOM_ITEMS", null, env.getFeedback());
    List<String> expectedPKColumns = ImmutableList.of(
            "SCHEMA_ID",
            "ITEM_ID",
            "ID");
    List<String> expectedPKColumnsAfterUpgrade = ImmutableList.of(
            "SCHEMA_ID",
            "ID");
    // Uppercased so the comparisons below do not depend on how the dialect reports identifier
    // case; list equality is also order-sensitive.
    List<String> actualColumns = toUpperCase(customItems.getPrimaryKeyColumns());
    String uniqueConstraintName = "IJC_CUSTOM_ITEMS_UNIQUE";
    DBConstraintInfo uniqueConstraint = findUniqueConstraint(customItems,
                                                             uniqueConstraintName, expectedPKColumns);

    // already upgraded?
    if (actualColumns.equals(expectedPKColumnsAfterUpgrade) && uniqueConstraint == null) {
      log(Level.INFO, "MSG_512_pkAlreadyNew");
      return;
    }

    // Accepted starting points are no key, the old key or the new key; anything else aborts with
    // both column lists in the message. A new key with the constraint still present, as left by a
    // run stopped after PK3, repeats from PK2.
    if (!(actualColumns.isEmpty() || actualColumns.equals(expectedPKColumns) || actualColumns.equals(
            expectedPKColumnsAfterUpgrade))) {
      throw new UpgradeIJCSchemaException(
              getMsg("MSG_512_unexpectedPK", customItems.getName(), expectedPKColumns, actualColumns));
    }
    boolean uniqueConstraintJustCreated = false;
    if (uniqueConstraint == null) {
      // temporary unique constraint on the old key columns
      executeCommandOrNothing(IjcSchemaVersion.VER_5_12, "CHANGE_CUSTOM_ITEMS_PK1",
                     "MSG_512_ChangePk_addUnique", env);
      uniqueConstraintJustCreated = true;
      ensureNobodyLoggedIn(env);
    }
    // An empty key list means the old key was dropped but the new one never added, so only the add
    // is needed.
    if (!actualColumns.isEmpty()) { // PK might be already gone
      // drop
      executeCommand(IjcSchemaVersion.VER_5_12, "CHANGE_CUSTOM_ITEMS_PK2", "MSG_512_ChangePk_drop", env);
      ensureNobodyLoggedIn(env);
    } else {
      LOGGER.fine("Encountered schema without PK on IJC_CUSTOM_ITEMS");
    }
    // now really add, finally
    executeCommand(IjcSchemaVersion.VER_5_12, "CHANGE_CUSTOM_ITEMS_PK3", "MSG_512_ChangePk_add", env);
    ensureNobodyLoggedIn(env);
    // The constraint is removed whether it existed before or was just added; the removal statement
    // is optional per platform.
    if (uniqueConstraint != null || uniqueConstraintJustCreated) {
      // Now drop the unique uniqueConstraint -- the PK is in place.
      executeCommandOrNothing(IjcSchemaVersion.VER_5_12, "CHANGE_CUSTOM_ITEMS_PK4",
                     "MSG_512_ChangePk_removeUnique", env);
    }
    ensureNobodyLoggedIn(env);
  }

  /**
   * Finds unique constraint of given name and verifies it is consising of given
   * columns. Matches by name only, not by columns.
   *
   * @param table the table to search
   * @param uniqueConstraintName upper case name of the constraint
   * @param expectedColumns upper case columns the constraint must consist of
   * @return null if the constraint was not found
   * @throws UpgradeIJCSchemaException if the constraint was found under the
   * name, but did not consist of given columns
   */
  private DBConstraintInfo findUniqueConstraint(DBTableInfo table, String uniqueConstraintName,
                                                List<String> expectedColumns) throws UpgradeIJCSchemaException {
    // Stops at the first constraint whose uppercased name matches, so the caller must pass an
    // uppercase name; later constraints are not examined.
    DBConstraintInfo uniqueConstraint = null;
    for (DBConstraintInfo constraint : table.getUniqueConstraints()) {
      String constraintName = constraint.getConstraintName();
      if (constraintName == null || !constraintName.toUpperCase().equals(uniqueConstraintName)) {
        continue;
      }
      uniqueConstraint = constraint;
      List<String> uniqueConstrColumns = toUpperCase(Arrays.asList(uniqueConstraint.getColumns()));
      // The column comparison is ordered, so the right columns in another order also throw.
      if (!uniqueConstrColumns.equals(expectedColumns)) {
        throw new UpgradeIJCSchemaException(getMsg("MSG_512_unexpectedConstraint",
                                                   uniqueConstraint.getConstraintName(), expectedColumns, uniqueConstrColumns));
      }
      break;
    }
    return uniqueConstraint;
  }

  private void renameIJCViewsToBackup(DFEnvironmentRO env) {
    // The three branches below cover backup present, both tables absent, and only the original
    // present.
    DBTableInfo views = platform.buildTableInfo(platform.getDefaultSchemaName(),
                                                "IJC_VIEWS", null, env.getFeedback());
    DBTableInfo viewsBackup = platform.buildTableInfo(platform.getDefaultSchemaName(),
                                                      "IJC_VIEWS_BACKUP", null, env.getFeedback());
    Set<String> realViewsCols = ImmutableSet.of(
            "SCHEMA_ID",
            "DATATREE_ID",
            "USERNAME",
            "VIEW_ID",
            "VIEW_NAME",
            "VIEW_DESCRIPTION",
            "VIEW_INDEX",
            "IMPL_TYPE",
            "VIEW_CONFIG",
            "SHARING");
    if (viewsBackup != null) {
      // Extra columns are allowed; only a missing expected column makes the backup unacceptable.
      if (!hasColumns(viewsBackup, realViewsCols)) {
        throw new UpgradeIJCSchemaException(getMsg("MSG_512_unexpectedTable",
                                                   "IJC_VIEWS_BACKUP", viewsBackup.getColumns()));
      }
      // good backup - no work to do
    } else if (views == null) {
      // Logged as SEVERE but not thrown, so the upgrade goes on to create the placeholder table.
      log(Level.SEVERE, "MSG_512_missingViews");
      // neither backup nor original -- nothing to do
    } else {
      // only the original table is present -- check its columns and rename it
      if (!hasColumns(views, realViewsCols)) {
        throw new UpgradeIJCSchemaException(getMsg("MSG_512_unexpectedTable",
                                                   "IJC_VIEWS", views.getColumns()));
      }
      executeCommand(IjcSchemaVersion.VER_5_12, "RENAME_VIEWS", "MSG_512_RenamingViews", env);

    }
  }

  private void createFakeViewsTable(DFEnvironmentRO env) {
    // The placeholder IJC_VIEWS is recognized by its DUMMY_COL, so a rerun finds it and skips
    // creation.
    createTable(platform.sqlCreateFakeIJCViewsTable(),
                "IJC_VIEWS",
                ImmutableSet.of("DUMMY_COL"),
                "MSG_512_CreateFakeViews", env);
  }

  private void createSharingTable(DFEnvironmentRO env) {
    // The expected columns let a rerun accept a table created by an interrupted run.
    createTable(platform.sqlCreateIJCGenericsSharingTable(),
                "IJC_CUSTOM_ITEMS_SHARING",
                ImmutableSet.of(
                        "SCHEMA_ID",
                        "CUSTOM_ITEM_ID",
                        "AUTHORITY",
                        "PRIV"),
                "MSG_512_CreateSharing", env);
  }

  /**
   * Create only where needed: an existing table with at least the expected standard columns is
   * accepted silently, an existing table lacking any of them aborts the upgrade, and only a
   * missing table triggers the SQL.
   */
  private void createTable(String sql, String tableName, Set<String> expectedColumns, String msgKey, DFEnvironmentRO env) {
    DBTableInfo table = platform.buildTableInfo(platform.getDefaultSchemaName(), tableName, null,
                                                env.getFeedback());
    // new table is either created or available
    if (table != null) {
      // table available
      if (hasColumns(table, expectedColumns)) {
        // possibly interrupted upgrade & restarted again
        return;
      } else {
        throw new UpgradeIJCSchemaException(getMsg("MSG_512_unexpectedTable",
                                                   tableName, table.getColumns()));
      }
    }
    executeSql(sql, msgKey, env);
  }

  private void copyDataAndFinish512InTransaction(final DFEnvironmentRO env) throws BeansException,
                                                                                   TransactionException {
    // Uses a TransactionTemplate on the same txManager bean with READ_COMMITTED isolation; the
    // copy, both sharing translations and the VER_5_12 mark run in one callback, so they share its
    // outcome.
    PlatformTransactionManager mgr = ctx.getBean("txManager", PlatformTransactionManager.class);
    TransactionTemplate tt = new TransactionTemplate(mgr);
    tt.setIsolationLevel(TransactionDefinition.ISOLATION_READ_COMMITTED);
    tt.execute(new TransactionCallbackWithoutResult() {
      @Override
      protected void doInTransactionWithoutResult(TransactionStatus ts) {
        executeCommand(IjcSchemaVersion.VER_5_12, "COPY_VIEWS",
                       "MSG_512_CopyingViews", env);
        executeCommand(IjcSchemaVersion.VER_5_12, "TRANSLATE_SHARING_READ",
                       "MSG_512_TranslatingSharing1", env);
        executeCommand(IjcSchemaVersion.VER_5_12, "TRANSLATE_SHARING_COPY",
                       "MSG_512_TranslatingSharing2", env);
        // Written here whatever isCustomizerNeeded returns, unlike the version write in
        // upgradeIJCSChema.
        ijcMetadataDao.setSchemaVersionInDB(IjcSchemaVersion.VER_5_12);
      }
    });
  }

  private void unlockIJCUserIfNeeded(DFEnvironmentRO env) {
    // Optional statement: on platforms without UNLOCK_IJC_USER this does nothing, which lets it be
    // called repeatedly and from the finally block.
    executeCommandOrNothing(IjcSchemaVersion.VER_5_12, "UNLOCK_IJC_USER", "MSG_512_UnlockTable", env);
  }

  private static boolean hasColumns(DBTableInfo table, Set<String> expectedColumnsUpperCase) {
    // Only standard columns count, with names uppercased; containsAll lets extra columns pass, and
    // an empty expected set always matches.
    Iterable<DBColInfo> standardColumns = Iterables.filter(table.getColumns(), new Predicate<DBColInfo>() {
      @Override
      public boolean apply(DBColInfo t) {
        return t.getImplementationType().equals(DBColInfo.ImplementationType.STANDARD_COLUMN);
      }
    });
    Iterable<String> upperCaseTableColNames = Iterables.transform(standardColumns, new Function<DBColInfo, String>() {
      @Override
      public String apply(DBColInfo f) {
        return f.getColumnName().toUpperCase();
      }
    });
    Set<String> tableColumns = Sets.newHashSet(upperCaseTableColNames);
    return tableColumns.containsAll(expectedColumnsUpperCase);
  }

  /**
   * Formats a bundle message of this class with optional parameters.
   */
  private static String getMsg(String key, Object... params) {
    return NbBundle.getMessage(UpgradeIJCSchema.class, key, params);
  }

  /**
   * Logs a bundle key with parameters; the logger localizes and formats it through the attached
   * bundle.
   */
  private void log(Level level, String bundleKey, Object... parameters) {
    LogRecord record = new LogRecord(level, bundleKey);
    record.setResourceBundle(NbBundle.getBundle(UpgradeIJCSchema.class));
    record.setParameters(parameters);
    LOGGER.log(record);
  }

  private static List<String> toUpperCase(List<String> list) {
    // Returns a lazy view, so each read uppercases the element again.
    return Lists.transform(list, new Function<String, String>() {
      @Override
      public String apply(String f) {
        return f.toUpperCase();
      }
    });
  }
  
  @VisibleForTesting
  String getStateTypeName() {
        return stateType.name();
  }

}
