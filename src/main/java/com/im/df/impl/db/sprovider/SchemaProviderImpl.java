/*
 * Tracks one database schema's lifecycle as a chain of state objects, each able to produce its
 * successor. proceedToNextState asks the current StateEx for the next state, stores that step's
 * result, attaches this provider to a newly produced DBSchemaImpl and notifies listeners of the
 * "state" property. closeSchema resets to a fresh InitState built from the old state's props
 * provider, invalidates the schema and runs the old state's cleanUp. deleteSchema needs an open
 * schema and works under that schema's own lock. proceedToNextState, closeSchema and deleteSchema
 * all check the caller's lock against this provider's lockable first.
 */
package com.im.df.impl.db.sprovider;

import com.chemaxon.dif.db.api.locking.DBLockingUtilities;
import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.google.common.annotations.VisibleForTesting;
import com.im.commons.db.util.SchemaQualifiedName;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.DFLock;
import com.im.commons.progress.DFLockable;
import com.im.commons.progress.EnvUtils;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.SchemaType;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.DBSchemaJChemImpl;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.df.impl.db.persist.IJCUserLoginServiceEx;
import com.im.ijcs.api.OperationDefinition;
import com.im.ijcs.api.OperationDefinitionFactory;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * Implementation of the SchemaProvider class for database based schemas.
 *
 * WARNING: This class must be thread safe!
 */
public final class SchemaProviderImpl implements DFSchemaProvider {
    private static final Logger LOG = Logger.getLogger(SchemaProviderImpl.class.getName());
    
    /**
     * Listener registry for "state" changes; proceedToNextState calls each listener itself, while
     * closeSchema goes through firePropertyChange.
     */
    private final PropertyChangeSupport pcs;
    /**
     * The lock that callers of proceedToNextState, closeSchema and deleteSchema must present
     * through their environment.
     */
    private final DBLockingUtilities.LockableEx lockable;
    /**
     * Fixed at construction and never updated, so closing or reopening the schema keeps the same
     * type.
     */
    private final SchemaType schemaType;
    /**
     * Null when built by the test constructor, so toString and the close log then print null.
     */
    private final DBImplSchemaProvider.PropsProvider propsProvider;
    // Should always lock lockable when accessing these data members.
    private StateEx currentState;
    /**
     * Result of the most recent transition; it starts as a successful step with an empty message,
     * so getLastStateResult is not null before the first step.
     */
    private StepInfo previousStateResult;
    
    
    public SchemaProviderImpl(DBImplSchemaProvider.PropsProvider propsProvider) {
        this.propsProvider = propsProvider;
        pcs = new PropertyChangeSupport(this);
        lockable = DBLockingUtilities.createLockableSupport(
            NbBundle.getMessage(SchemaProviderImpl.class, "NAME_schemaProvider"));
        // The type is computed from the InitState before it becomes the current state.
        InitState initState = new InitState(propsProvider);
        schemaType = initState.computeSchemaType();
        currentState = initState;
        previousStateResult = new StepInfoImpl("", true);
    }

    /**
     * Constructor only for testing purposes.
     */
    @VisibleForTesting
    public SchemaProviderImpl(DBSchemaImpl createdSchema) {
        // The state already wraps a finished schema, there is no props source and the type is
        // forced to LOCAL.
        propsProvider = null;
        pcs = new PropertyChangeSupport(this);
        lockable = DBLockingUtilities.createLockableSupport(
            NbBundle.getMessage(SchemaProviderImpl.class, "NAME_schemaProvider"));
        currentState = new InitializedStateExImpl(createdSchema);
        previousStateResult = new StepInfoImpl("", true);
        schemaType = SchemaType.LOCAL;
    }
    
    @Override
    public SchemaType getSchemaType() {
        return schemaType;
    }
    
    @Override
    public State getState() {
        // After mode selection this may be a ProxyState that wraps the real state, which is why
        // registerCacheForJCP unwraps it.
        return currentState;
    }

    @Override
    public StepInfo getLastStateResult() {
        return previousStateResult;
    }

    @Override
    public DFSchema getSchema() {
        // Null while no schema is open; deleteSchema relies on this to reject a closed schema.
        StateEx oldState = currentState;
        DFSchema schema = oldState.getSchema();
        return schema;
    }

    @Override
    public DFLockable getLockable() {
        return lockable;
    }
    
    @Override
    public StepInfo proceedToNextState(DFEnvironmentRW env) {
        lockable.checkLock(env.getLock());
        StateEx nextState = currentState.proceedToNextState(env);
        // The result is read from the state that was just left, so it describes the transition
        // that was made, not the new state.
        StepInfo result = currentState.getResult();
        DFSchema schema = nextState.getSchema();
        // A provider is set only when the schema has none, so a schema that already has one keeps
        // it; registerCacheForJCP finds this instance through that link.
        if(schema instanceof DBSchemaImpl && schema.getSchemaProvider() == null) {
            ((DBSchemaImpl) schema).setSchemaProvider(this);
        }
        // State and result are swapped before any listener runs, so a listener that calls getState
        // or getLastStateResult sees the new values.
        StateEx oldState = currentState;
        currentState = nextState;
        previousStateResult = result;
        // The event is delivered to each listener by hand instead of through firePropertyChange,
        // so an exception in one listener is logged and the rest are still called;
        // firePropertyChange would also skip delivery when old and new values are equal.
        final PropertyChangeEvent evt = new PropertyChangeEvent(this, "state", oldState, nextState);
        PropertyChangeListener[] listeners = pcs.getPropertyChangeListeners();
        for (PropertyChangeListener listener : listeners) {
            try {
                listener.propertyChange(evt);
            } catch (ThreadDeath td) {
                // Thread termination is passed on; any other Throwable only produces a warning.
                throw td;
            } catch (Throwable t) {
                LOG.log(Level.WARNING, null, t);
            }
        }
        return result;
    }
    
    @Override
    public void closeSchema(DFEnvironmentRW env) {
        lockable.checkLock(env.getLock());
        StateEx oldState = currentState;
        // The replacement InitState reuses the closing state's props provider, so a later reopen
        // uses the same connection properties.
        currentState = new InitState(currentState.getPropsProvider());
        // The cast needs the open schema to be a DBSchemaImpl; null means nothing was open and
        // only cleanup runs.
        DBSchemaImpl schema = (DBSchemaImpl)oldState.getSchema();
        if(schema != null) {
            schema.invalidate();
        }
        // Cleanup runs after invalidation, with the new state already in place.
        oldState.cleanUp(env);
        LOG.log(Level.INFO, "Schema closed: {0}", propsProvider);
        // Unlike proceedToNextState, an exception from a listener here propagates out of
        // closeSchema.
        pcs.firePropertyChange("state", oldState, currentState);
    }

    @Override
    public void deleteSchema(DFEnvironmentRW env, boolean deleteMetaDataTables) throws IOException {
        // currentState is left as it is; after the delete the schema is only invalidated, and
        // closing is a separate call.
        StateEx oldState = currentState;
        // check state if the shema is open:
        DFSchema schema = oldState.getSchema();
        if(schema == null) {
            throw new IOException(NbBundle.getMessage(SchemaProviderImpl.class, "MSG_SchemaNotOpen"));
        }
        if(!(schema instanceof DBSchemaImpl)) {
            throw new IOException(NbBundle.getMessage(SchemaProviderImpl.class, "MSG_UnsupportedSchemaType"));
        }
        DBSchemaImpl schemaImpl = (DBSchemaImpl)schema;
        // The schema's own lock, not the provider's, guards the delete; the finally block releases
        // it even if the provider lock check below fails.
        DFLock schemaLock = schema.getLockable().obtainLock(
            NbBundle.getMessage(SchemaProviderImpl.class, "MSG_DeleteSchema"));
        try {
            DFEnvironmentRW subEnv = EnvUtils.createRWFromRO(env, schemaLock);
            lockable.checkLock(env.getLock());
            // Steps run in a fixed order: remove the schema's metadata entry, invalidate the
            // schema, optionally drop the metadata tables through the same DDL service, then
            // invalidate the login service if the schema offers one.
            deleteSchemaFromMetadata(schemaImpl, subEnv);
            schemaImpl.invalidate();
            if(deleteMetaDataTables) {
                deleteMetadataTables(schemaImpl, subEnv);
            }
            IJCUserLoginServiceEx loginService = DIFUtilities.findCapability(schemaImpl, IJCUserLoginServiceEx.class);
            if(loginService != null) {
                loginService.invalidate();
            }
        } finally {
            schemaLock.release();
        }
    }

    /**
     * A function that can be used by the capabilities to
     * register a newly created or destroyed JChemPropertyTable. 
     */
    public static void registerCacheForJCP(
        DBSchemaJChemImpl schema, final SchemaQualifiedName jcp, final boolean jcpCreatedOrDestroyed) {
        // Schemas whose provider is some other implementation are ignored.
        if(schema.getSchemaProvider() instanceof SchemaProviderImpl) {
            SchemaProviderImpl sProvider= (SchemaProviderImpl)schema.getSchemaProvider();
            // an open schema's state is the proxy of the states after the mode selection
            State current = sProvider.getState();
            if (current instanceof ProxyState) {
                current = ((ProxyState) current).getCurrentState();
            }
            // Only the active state holds cleaners; in any other state the call does nothing.
            if(current instanceof SchemaActiveState) {
                SchemaActiveState state = (SchemaActiveState)current;
                Stack<StateCleaner> cleaners = state.getCleaners();
                // Walks the stack by index from bottom to top and notifies every
                // RegisterCacheState.SC it finds, not only the first.
                for(int i = 0; i < cleaners.size(); i++) {
                    StateCleaner sc = cleaners.get(i);
                    if(sc instanceof RegisterCacheState.SC) {
                        RegisterCacheState.SC registerCacheCleaner = (RegisterCacheState.SC)sc;
                        registerCacheCleaner.registerCacheForJCP(jcp, jcpCreatedOrDestroyed);
                    }
                }
            }
        }
    }
    
    private void deleteSchemaFromMetadata(final DBSchemaImpl schemaImpl, DFEnvironmentRW env) {
        env.getFeedback().addMessage(
            DFFeedback.Type.PROGRESS_MESSAGE, 
            NbBundle.getMessage(SchemaProviderImpl.class, "MSG_Progress_DeletingSchema"),
            null
        );
        // The schema id is passed both as the first and the third argument of the delete
        // operation.
        String id = schemaImpl.getId();
        OperationDefinition op = 
            OperationDefinitionFactory.deleteDFItemXMLMetaData(id, null, id);
        schemaImpl.getDDLService().performOperation(op, env.getFeedback());
    }
    
    private void deleteMetadataTables(final DBSchemaImpl schemaImpl, DFEnvironmentRW env) {
        // A progress message is posted before the drop operation runs on the schema's DDL service.
        env.getFeedback().addMessage(
            DFFeedback.Type.PROGRESS_MESSAGE, 
            NbBundle.getMessage(SchemaProviderImpl.class, "MSG_Progress_DroppingMetadataTables"),
            null
        );
        OperationDefinition op = OperationDefinitionFactory.dropMetaDataTables();
        schemaImpl.getDDLService().performOperation(op, env.getFeedback());
    }
    
    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        pcs.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }
    
    @Override
    public String toString() {
        // The identity hash tells apart providers that share the same props provider.
        return "SchemaProvider@" + System.identityHashCode(this) + "[provider: " + propsProvider + "]";
    }
    
    interface StateEx extends State {
        /**
         * 
         * @param env Environment for writing the progress info on. Cannot be null.
         * @return Returns the new state.
         */
        StateEx proceedToNextState(DFEnvironmentRO env);
        
        /**
         * 
         * @return The <code>PropsProvider</code> instance that can be used for setting / getting
         * the values of the JDBC connection properties (usersname, password, ...).
         */
        DBImplSchemaProvider.PropsProvider getPropsProvider();
        
        /**
         * Releases what this state holds; closeSchema calls it on the state being left, after the
         * schema is invalidated.
         */
        void cleanUp(DFEnvironmentRO env);
    }
    
    /**
     * Fixed state for the test constructor that wraps a ready schema and also serves as its own
     * props provider and step result. It has no successor, reads empty properties and refuses
     * writes.
     */
    private static class InitializedStateExImpl 
        implements StateEx, DBImplSchemaProvider.PropsProvider, StepInfo {
        private DFSchema schema;
        
        
        InitializedStateExImpl(DFSchema schema) {
            this.schema = schema;
        }
        
        @Override
        public StateEx proceedToNextState(DFEnvironmentRO env) {
            return null;
        }

        @Override
        public DBImplSchemaProvider.PropsProvider getPropsProvider() {
            // Returning itself means a closeSchema on such a provider builds an InitState that
            // reads empty Properties.
            return this;
        }

        @Override
        public void cleanUp(DFEnvironmentRO env) {
        }
        
        @Override
        public boolean canContinue() {
            return true;
        }
        
        @Override
        public String getName() {
            return "Already initialized schema";
        }

        @Override
        public String getNextPhaseCommand() {
            return null;
        }

        @Override
        public String getNextPhaseProgressName() {
            return null;
        }

        @Override
        public Object getOptions() {
            return null;
        }
        
        @Override
        public DFSchema getSchema() {
            return schema;
        }

        @Override
        public StepInfo getResult() {
            return this;
        }

        @Override
        public boolean isInitial() {
            // Not initial, because a schema is already present.
            return false;
        }

        @Override
        public Properties readProperties() throws IOException {
            return new Properties();
        }

        @Override
        public void rewriteProperties(
            final Properties propsToWrite, 
            final List<String> propsToClear
        ) throws IOException {
            throw new UnsupportedOperationException();
        }

        @Override
        public String getMessage() {
            return null;
        }
        
        @Override
        public boolean isSuccessful() {
            return true;
        }

        @Override
        public Exception getException() {
            return null;
        }
    }
}
