/*
 * State reached once connection properties are read; it turns them into an open data source and
 * application context. The constructor builds username/password options when credentials are
 * missing or the settings ask for them. proceedToNextState copies entered credentials into the
 * properties, checks the license, sets the Derby upgrade flag, creates the data source, pushes an
 * SC onto the cleaner stack shared with the other states, and reads the application context with
 * that data source bound. Success leads to ConnectedToDBState; failure either returns to InitState
 * or stays here with the options forced visible so the user can retry.
 */
package com.im.df.impl.db.sprovider;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.im.commons.base.ThreadContext;
import com.im.commons.db.DBType;
import com.im.commons.db.datasource.BaseDataSource;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.friend.commons.IJCLicenses;
import com.im.df.impl.db.api.DBImplSchemaProvider;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;
import org.springframework.context.ApplicationContext;
import org.xml.sax.SAXParseException;

final class PropsReadState extends AbstractState {

    private static final Logger LOG = Logger.getLogger(PropsReadState.class.getName());

    private final ConnectType type;
    private final Properties props;
    /**
     * Null when no username/password input is shown; otherwise it supplies the credentials copied
     * into props before connecting.
     */
    private UsernamePasswdOpts options;

    /**
     * SQL states compared with the root SQLException so wrong credentials get their own message
     * instead of the driver text.
     */
    private static final String INVALID_AUTH_SPECIFICATION_SQLSTATE_MYSQL = "28000";
    private static final String INVALID_AUTH_SPECIFICATION_SQLSTATE_ORACLE = "72000";

    PropsReadState(DBImplSchemaProvider.PropsProvider propsProvider,
            Properties props, ConnectType type, Stack<StateCleaner> cleaners) {
        super(propsProvider, createName(props),
                type.getConnectButtonLabel(), type.getConnectProgressMsg(), cleaners);
        this.type = type;
        this.props = props;
        // Built at construction so getOptions can offer them before the first connect attempt.
        createOptions(false);
    }

    /**
     * Credentials count as complete only when both properties exist, even if empty;
     * forceShowOptions, used after a failed connect, asks for the input regardless. Each remember
     * flag starts checked when its value is already stored in props.
     */
    private void createOptions(boolean forceShowOptions) {
        boolean inputComplete = props.getProperty(type.getUsernamePropName()) != null &&
                props.getProperty(type.getPasswordPropName()) != null;
        DBType dbType = guessDBType(props.getProperty("database.url"));
        boolean showOptions = SproviderUtils.showUserPassOptions(props, type, forceShowOptions || !inputComplete);
        if (showOptions) {
            options = new UsernamePasswdOpts(type, SproviderUtils.isTrue(props, "database.local"), false, dbType);
            options.setUsername(props.getProperty(type.getUsernamePropName(), ""));
            options.setPassword(props.getProperty(type.getPasswordPropName(), ""));
            options.setRememberUsername(props.containsKey(type.getUsernamePropName()));
            options.setRememberPassword(props.containsKey(type.getPasswordPropName()));
        } else {
            options = null;
        }
    }

    @Override
    public Object getOptions() {
        return options;
    }

    /**
     * Returns the first DBType in enum order whose type string occurs anywhere in the URL; null
     * for a null URL or no match.
     */
    private static DBType guessDBType(String url) {
        if (url != null) {
            for (DBType type : DBType.values()) {
                if (url.contains(type.getType())) {
                    return type;
                }
            }
        }
        return null;
    }

    @Override
    public SchemaProviderImpl.StateEx proceedToNextState(DFEnvironmentRO env) {
        // Entered credentials overwrite props so the data source below uses them; they are
        // persisted only after a successful connect.
        if (options != null) {
            props.setProperty(type.getUsernamePropName(), options.getUsername());
            props.setProperty(type.getPasswordPropName(), options.getPassword());
        }
        if (!checkLicense()) {
            setLastStepInfo(new StepInfoImpl(NbBundle.getMessage(PropsReadState.class, "MSG_InvalidLicense"), false));
            // Without the license the state starts over from InitState before any database access.
            return new InitState(getPropsProvider());
        }
        
        // If this is a derby connection, we should consider the upgrade question:
        String url = props.getProperty("database.url");
        // Boolean.valueOf gives false for an absent flag, so Derby URLs get upgrade=false unless
        // the upgrade was confirmed; other URLs pass through unchanged.
        if (Boolean.valueOf(props.getProperty("PROP_UPGRADE_DERBY_DB_CONFIRMED", null))) {
            url = filterDerbyConnectParams(url, "upgrade", "true");
        } else {
            // Don't upgrade automatically.
            url = filterDerbyConnectParams(url, "upgrade", "false");
        }
        
        // This check sits outside the try, so a missing URL throws to the caller instead of
        // becoming step info.
        Preconditions.checkNotNull(url, "Database URL must be provided.");
        props.setProperty("database.url", url);

        try {
            DataSourceManager.Ref dsRef = DataSourceManager.getInstance().createDataSource(props);
            if (dsRef == null) {
                throw new RuntimeException("Cannot create data source for: "
                        + props.getProperty("database.url"));
            }
            // Pushed right after creation so the data source is destroyed when the cleaners on the
            // shared stack run.
            getCleaners().push(new SC(dsRef));
            // The context is read inside ThreadContext.callInContext with BaseDataSource mapped to
            // the new data source.
            ApplicationContext ctx = (ApplicationContext) ThreadContext.callInContext(
                    () ->{
                        return SproviderUtils.readApplicationContext(props, env, null);
                    },
                    ImmutableMap.<Class<?>, Object>of(BaseDataSource.class, dsRef.getDataSource()));
            // Reached only after both data source and context were created, so only credentials
            // that connected are written back.
            storeOptions();
            setLastStepInfo(new StepInfoImpl(type.getSuccConnectMsg(), true));
            return new ConnectedToDBState(getPropsProvider(), props, ctx, getCleaners());
        } catch (Exception exc) {
            LOG.log(Level.INFO, "loading the context failed", exc);
            Throwable cause;
            // Walks to the innermost cause, which picks the message below.
            for (cause = exc; cause.getCause() != null; cause = cause.getCause());
            String msg = null;
            // A SAX parse failure cleans up and restarts from InitState instead of offering a
            // retry.
            if (cause instanceof SAXParseException) {
                cleanUp(env);
                msg = NbBundle.getMessage(PropsReadState.class, "MSG_SecurityDescriptorTamperedWith");
                setLastStepInfo(new StepInfoImpl(msg, false));
                return new InitState(getPropsProvider());
            } else if (cause instanceof UnknownHostException) {
                msg = NbBundle.getMessage(PropsReadState.class, "MSG_NetworkDown");
            } else if (cause instanceof ConnectException) {
                msg = NbBundle.getMessage(PropsReadState.class, "MSG_NetworkDown");
            } else if (cause instanceof SocketTimeoutException) {
                msg = NbBundle.getMessage(PropsReadState.class, "MSG_NetworkDown");
            } else if (cause instanceof SQLException) {
                String sqlState = ((SQLException)cause).getSQLState();
                // Either state code yields the invalid user/password message; any other SQL error
                // shows the root message and the outer message on two lines.
                if (INVALID_AUTH_SPECIFICATION_SQLSTATE_MYSQL.equals(sqlState) ||
                        INVALID_AUTH_SPECIFICATION_SQLSTATE_ORACLE.equals(sqlState)) {
                    msg = NbBundle.getMessage(PropsReadState.class, "MSG_InvalidUserPass");
                } else {
                    msg = cause.getMessage() + "\n" + exc.getMessage();
                }
            } else if (cause != exc) {
                msg = cause.getMessage() + "\n" + exc.getMessage();
            }
            if (msg == null) {
                msg = cause.getMessage();
            }
            StepInfoImpl stepInfoImpl = new StepInfoImpl(type.getFailConnectMsg(msg), exc);
            setLastStepInfo(stepInfoImpl);
            // With ShowOpts.NEVER no dialog can collect new input, so the state cleans up and
            // restarts.
            if (SproviderUtils.getShowOptions(props, type) == DBImplSchemaProvider.ShowOpts.NEVER) {
                // never ask the questions, go back to InitState
                LOG.log(Level.INFO, "Never show database username/password dialog.", exc);
                cleanUp(env);
                return new InitState(getPropsProvider());
            }
            // in case of error and unspecified, then show it.
            if (options != null) {
                // Properties the options mark for clearing are dropped first; createOptions(true)
                // then rebuilds the options with the dialog forced, and returning this lets the
                // user retry.
                for(String key : options.getPropertiesToClear()) {
                    props.remove(key);
                }
            }
            createOptions(true);
            return this;
        }
    }
    
    /**
     * Rewrites the connect parameters of a Derby URL: parameters named in the filter
     * get the filter value (or are dropped for a null value), missing ones with a
     * non-empty value are appended.
     * @param url database URL to analyze
     * @param params a list of filtering parameters (name:value). The list may be empty.
     * @return the possibly modified URL.
     */
    static String filterDerbyConnectParams(String url, String... params) {
        // Params come as name,value pairs; with assertions off an odd trailing name is ignored,
        // since the loop runs length/2 times.
        int length = params.length;
        assert (length % 2) == 0 : "Expecting even number of filter parameters, but got: " + length;
        if (url == null || !url.startsWith("jdbc:derby:")) {
            // not a derby URL
            return url;
        }
        Map<String, String>     filterParams = new HashMap<>();
        
        for (int i = 0; i < (length / 2); i++) {
            filterParams.put(params[2 * i], params[(2 * i) + 1]);
        }
        
        Set<String> existingConnectParams = new HashSet<>();
        StringBuilder   filtered = new StringBuilder();
        
        // Everything after the first semicolon is split into parts in order; a part without = is
        // kept as a bare name with a null value.
        int idx = url.indexOf(';');
        if (idx != -1) {
            // url contains at least one connection parameter
            String[] connectParamParts = url.substring(idx + 1).split("\\;");
            Map<String, String> connectParams = new LinkedHashMap<>();
            for (String part : connectParamParts) {
                int idx2 = part.indexOf('=');
                if (idx2 != -1) {
                    connectParams.put(
                            part.substring(0, idx2).trim(),
                            part.substring(idx2 + 1).trim());
                } else {
                    connectParams.put(part.trim(), null);
                }
            }

            // Existing parameters keep their order; a filtered one takes the filter value, or is
            // dropped when that value is null.
            for (Map.Entry<String, String> entry : connectParams.entrySet()) {
                String paramName = entry.getKey();
                existingConnectParams.add(paramName);
                
                if (filterParams.containsKey(paramName)) {
                    String filteredValue = filterParams.get(paramName);
                    if (filteredValue != null) {
                        filtered.append(';').append(paramName).append('=').append(filteredValue);
                    }
                } else {
                    // not filtering this, but still needed to be part of the URL
                    String paramValue = entry.getValue();
                    if (paramValue == null) {
                        filtered.append(';').append(paramName);
                    } else {
                        filtered.append(';').append(paramName).append('=').append(paramValue);
                    }
                }
            }
        }
        
        // not previously existing
        filterParams.keySet().removeAll(existingConnectParams);
        
        for (Map.Entry<String, String> entry : filterParams.entrySet()) {
            String paramName = entry.getKey();
            String paramValue = entry.getValue();
            
            if (Strings.isNullOrEmpty(paramValue)) {
                continue;
            }
            filtered.append(';').append(paramName).append('=').append(paramValue);
        }
        // The URL comes back as given only when it had no parameters and nothing was appended;
        // otherwise it is rebuilt. Example: jdbc:derby:db;create=true;upgrade=true with
        // upgrade,false becomes jdbc:derby:db;create=true;upgrade=false, and jdbc:derby:db becomes
        // jdbc:derby:db;upgrade=false.
        if (existingConnectParams.isEmpty() && filterParams.isEmpty()) {
            // no modification
            return url;
        }
        String newUrl = (idx == -1 ? 
                url : 
                url.substring(0, idx)) + filtered.toString();
        LOG.log(Level.INFO, "Modified Derby connect URL: {0} -> {1}", new Object[] { url, newUrl });
        return newUrl;
    }
    
    /**
     * Checks whether the user has the license for the desired operation
     * @return true if so, false otherwise
     */
    private boolean checkLicense() {
        // A database.local of true in any letter case needs no license; any other or missing value
        // requires the remote database license.
        String isLocalDB = props.getProperty("database.local");
        if (isLocalDB != null && isLocalDB.equalsIgnoreCase(Boolean.TRUE.toString()))
            return true;
        else
            return IJCLicenses.hasRemoteDBLicense();
    }

    /**
     * A write failure is only logged, so the connection still counts as successful.
     */
    private void storeOptions() {
        if (options != null) {
            try {
                getPropsProvider().rewriteProperties(options.getPropertiesToRewrite(), options.getPropertiesToClear());
            } catch (IOException exc) {
                LOG.log(Level.INFO, "rewriteProperties write failed: ", exc);
            }
        }
    }

    /**
     * The schema.name property, or ? when absent, fills the state's display name.
     */
    private static String createName(Properties p) {
        return NbBundle.getMessage(PropsReadState.class, "LBL_PropsReadStateName", p.getProperty("schema.name", "?"));
    }

    /**
     * Cleaner for one data source reference; running it destroys that data source through
     * DataSourceManager.
     */
    private static final class SC implements StateCleaner {
        private final DataSourceManager.Ref dsRef;

        SC(DataSourceManager.Ref dsRef) {
            this.dsRef = Preconditions.checkNotNull(dsRef, "dsRef");
        }

        @Override
        public void cleanUpState(DFEnvironmentRO env) {
            DataSourceManager.getInstance().destroyDataSource(dsRef);
        }
    } // End of SC class.
}
