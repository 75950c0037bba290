/*
 * Registers the JChem structure cache for every JChemProperties table in the schema's default and
 * extra DB schemas, then hands over to RunInitScriptState. Registrations are reference-counted per
 * property-table identifier in a static map shared by all instances, so the cache is registered on
 * the first use of an identifier and unregistered when the last user releases it. Each successful
 * table is recorded in an SC cleaner pushed on the shared cleaner stack, whose cleanUpState
 * unregisters them. On an SQL error the state runs cleanUp and returns to a fresh InitState with
 * an error step info.
 */
package com.im.df.impl.db.sprovider;

import chemaxon.jchem.db.CacheRegistrationUtil;
import chemaxon.jchem.db.DatabaseProperties;
import chemaxon.util.ConnectionHandler;

import com.im.commons.db.util.ConnectionHandlerSupport;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFSchema;
import com.im.df.impl.db.DBSchemaJChemImpl;
import com.im.df.impl.db.api.DBImplSchemaProvider;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.openide.util.NbBundle;

/**
 * State to register JChem cache (if it is used).
 */
class RegisterCacheState extends AbstractState {
    private static final Logger LOG = Logger.getLogger(RegisterCacheState.class.getName());
    /**
     * Property-table identifier to number of active registrations; register and unregister
     * synchronize on this map.
     */
    private static final Map<String,Integer> CACHE_IDS = new HashMap(5);

    private final DBSchemaJChemImpl schema;
    private final Properties props;

    RegisterCacheState(DBImplSchemaProvider.PropsProvider propsProvider,
                       Properties props,
                       DFSchema schema,
                       Stack<StateCleaner> cleaners) {
        super(propsProvider,
              NbBundle.getMessage(RegisterCacheState.class, "LBL_RegisterCacheStateName"),
              NbBundle.getMessage(RegisterCacheState.class, "MSG_RegisterCache"),
              NbBundle.getMessage(RegisterCacheState.class, "MSG_RegisteringCache"),
              cleaners);
        // A schema that is not a JChem schema is kept as null; proceedToNextState then registers
        // nothing but still moves on.
        this.schema = schema instanceof DBSchemaJChemImpl ? (DBSchemaJChemImpl)schema : null;
        this.props = props;
    }

    public SchemaProviderImpl.StateEx proceedToNextState(DFEnvironmentRO env) {
        if (schema == null) {
            LOG.info("JChem Schema not available, JChem cache not registered.");
        } else {
            DataSource ds = schema.getDBSchemaManager().getDatabasePlatform().getDataSource();
            SC cleaner = new SC(schema);
            // The cleaner is pushed before any table is registered, so it already holds the tables
            // that succeeded when a later table fails.
            getCleaners().push(cleaner);
            List<String> managedSchemas = new ArrayList(3);
            managedSchemas.add(schema.getDefaultDBSchemaName());
            managedSchemas.addAll(Arrays.asList(schema.getExtraSchemas()));
            for (String dbSchemaName : managedSchemas) {
                LOG.log(Level.INFO, "DB schema {0}: Registering cache for {1} JChemProperties table(s).", new Object[]{dbSchemaName, schema.getJChemPropertyTables(dbSchemaName).size()});
                for (String jcp : schema.getJChemPropertyTables(dbSchemaName)) {
                    SchemaQualifiedName jcpName = new SchemaQualifiedName(dbSchemaName, jcp);
                    // A handler is opened per table and released in the finally block on every
                    // path, including the early return on failure.
                    ConnectionHandler conh = ConnectionHandlerSupport.prepareConnectionHandler(ds, jcpName.toString());
                    try {
                        String key = generateKey(conh);
                        CacheRegistrationUtil cru = new CacheRegistrationUtil(conh);
                        register(cru, key);
                        cleaner.addJCP(jcpName, key);
                        LOG.log(Level.INFO, "JChem cache registered successfully for table {0}", jcpName);
                    } catch (SQLException exc) {
                        LOG.log(Level.INFO, "Exception when registering cache for table " + jcpName + ".", exc);
                        // One failing table aborts the whole loop: cleanUp runs, the error becomes
                        // the step info and control goes back to a new InitState.
                        cleanUp(env);

                        final String msg = NbBundle.getMessage(UpgradeJChemTablesState.class, "MSG_RegisterCacheError", exc.getMessage());
                        setLastStepInfo(new StepInfoImpl(msg, exc));                        
                        return new InitState(getPropsProvider());
                        
                    } finally {
                        ConnectionHandlerSupport.releaseConnectionHandler(conh, ds);
                    }
                }
            }
        }
        String msg = NbBundle.getMessage(RegisterCacheState.class, "MSG_RegisterCacheOK");
        setLastStepInfo(new StepInfoImpl(msg, true));
        // Also reached when the schema was null, in which case the success message is reported and
        // a null schema is passed on.
        return new RunInitScriptState(getPropsProvider(), props, schema, getCleaners());
    }

    /**
     * Remembers each table registered through this state together with its identifier key, so
     * registrations can be added, removed or all undone later.
     */
    static class SC implements StateCleaner {
        private DBSchemaJChemImpl schema;
        private Map<SchemaQualifiedName, String> jcpTables;

        SC(DBSchemaJChemImpl schema) {
            this.schema = schema;
            this.jcpTables = new HashMap(5);
        }

        private void addJCP(SchemaQualifiedName jcp, String key) {
            jcpTables.put(jcp, key);
        }

        /**
         * True registers, false unregisters. Adding a known table or removing an unknown one is
         * only logged. An SQLException is logged and swallowed, and since the map is updated after
         * the cache call, a failed call leaves it unchanged.
         */
        void registerCacheForJCP(SchemaQualifiedName jcp, boolean addOrRemove) {
            if (addOrRemove && jcpTables.containsKey(jcp)) {
                LOG.log(Level.INFO, "Waring: JChem Properties table ''{0}'' already registered.", jcp);
                return;
            } else if (!addOrRemove && !jcpTables.containsKey(jcp)) {
                LOG.log(Level.INFO, "Waring: Unknown JChem Properties table ''{0}''.", jcp);
                return;
            }

            DataSource ds = schema.getDBSchemaManager().getDatabasePlatform().getDataSource();
            ConnectionHandler conh = ConnectionHandlerSupport.prepareConnectionHandler(ds, jcp.toString());

            try {
                CacheRegistrationUtil cru = new CacheRegistrationUtil(conh);

                if (addOrRemove) {
                    String key = generateKey(conh);
                    register(cru, key);
                    jcpTables.put(jcp, key);
                    LOG.log(Level.INFO, "JChem cache registered successfully for {0} table.", jcp);
                } else {
                    unregister(cru, jcpTables.get(jcp));
                    jcpTables.remove(jcp);
                    LOG.log(Level.INFO, "JChem cache unregistered successfully for {0} table.", jcp);
                }
            } catch (SQLException ignore) {
                LOG.log(Level.INFO, "Exception when unregistering jchem cache for " + jcp + ".", ignore);
                return;
            } finally {
                ConnectionHandlerSupport.releaseConnectionHandler(conh, ds);
            }
        }

        @Override
        public void cleanUpState(DFEnvironmentRO env) {
            DataSource ds = schema.getDBSchemaManager().getDatabasePlatform().getDataSource();
            LOG.log(Level.INFO, "Unregistering cache for {0} JChemProperties table(s).", jcpTables.size());
            // Every recorded table is unregistered; a failure is logged and the loop goes on to
            // the next table.
            for (SchemaQualifiedName jcp : jcpTables.keySet()) {
                ConnectionHandler conh = ConnectionHandlerSupport.prepareConnectionHandler(ds, jcp.toString());

                try {
                    CacheRegistrationUtil cru = new CacheRegistrationUtil(conh);
                    unregister(cru, jcpTables.get(jcp));
                    LOG.log(Level.INFO, "JChem cache unregistered successfully for {0} table.", jcp);
                } catch (SQLException exc) {
                    LOG.log(Level.INFO, "Exception when unregistering jchem cache for " + jcp + ".", exc);
                } finally {
                    ConnectionHandlerSupport.releaseConnectionHandler(conh, ds);
                }
            }
        }
    }

    /**
     * Only the first user of a key calls registerCache. For example, two tables with the same key:
     * the first finds count 0, registers and stores 1; the second finds 1 and stores 2 without
     * registering. If registerCache throws, the count is not raised.
     */
    private static void register(CacheRegistrationUtil cru, String key) throws SQLException {
        synchronized (CACHE_IDS) {
            int count = getCurrentCount(key);
            if (count == 0) {
                cru.registerCache();
            }
            setCurrentCount(key, count + 1);
        }
    }

    /**
     * Mirror of register: count 2 becomes 1 with no call; count 1 calls unRegisterCache and then
     * stores 0. If unRegisterCache throws, the count stays as it was.
     */
    private static void unregister(CacheRegistrationUtil cru, String key) throws SQLException {
        synchronized (CACHE_IDS) {
            int count = getCurrentCount(key);
            if (count == 1) {
                cru.unRegisterCache();
            }
            setCurrentCount(key, count - 1);
        }
    }

    private static int getCurrentCount(String key) {
        Integer count = CACHE_IDS.get(key);
        // A key never seen counts as zero users.
        return count == null ? 0 : count;
    }

    private static void setCurrentCount(String key, int count) {
        CACHE_IDS.put(key, count);
    }

    /**
     * The key is the database's "propertytable.identifier" property, so tables reporting the same
     * identifier share one counted registration.
     */
    private static String generateKey(ConnectionHandler conh) throws SQLException {
        DatabaseProperties dbProps = new DatabaseProperties(conh);
        String key = dbProps.getProperty("propertytable.identifier");
        return key;
    }
}
