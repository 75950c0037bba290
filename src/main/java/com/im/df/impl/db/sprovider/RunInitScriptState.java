/*
 * Final setup step before the schema is active: runs the optional schema init script stored as an
 * extended attribute, then every DFSchemaInitHandler in the default Lookup, passing each the
 * schema and the IJC user name. Each hook that connects successfully pushes a cleaner on the
 * shared stack that calls the matching disconnect hook. On success the next state is
 * SchemaActiveState; a script validation error or a handler exception yields a GenericMessageState
 * that carries the SchemaActiveState as its follow-up.
 */
package com.im.df.impl.db.sprovider;

import com.google.common.base.Optional;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.capabilities.XAttributeCapability;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.support.DFSchemaInitHandler;
import com.im.df.api.util.DIFUtilities;
import com.im.df.impl.db.api.DBImplSchemaProvider;
import com.im.ijc.scripting.api.Script;

import java.util.Collection;
import java.util.Properties;
import java.util.Stack;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.Lookup;
import org.openide.util.NbBundle;

final class RunInitScriptState extends AbstractState {
    private static final Logger LOG = Logger.getLogger(RunInitScriptState.class.getName());

    /**
     * Names of the closures the init script is expected to define, called on connect and on
     * cleanup.
     */
    private static final String ON_CONNECT = "on_connect";
    private static final String ON_DISCONNECT = "on_disconnect";

    private final DFSchema schema;
    private final Properties props;

    RunInitScriptState(DBImplSchemaProvider.PropsProvider propsProvider, Properties props, DFSchema schema, Stack<StateCleaner> cleaners) {
        super(propsProvider,
              NbBundle.getMessage(RunInitScriptState.class,"LBL_RunInitScriptStateName"),
              NbBundle.getMessage(RunInitScriptState.class, "MSG_RunSchemaInitScript"),
              NbBundle.getMessage(RunInitScriptState.class, "MSG_RunningSchemaInitScript"),
              cleaners);
        this.schema = schema;
        this.props = props;
    }
    
    @Override
    public SchemaProviderImpl.StateEx proceedToNextState(DFEnvironmentRO env) {
        String msg = NbBundle.getMessage(RunInitScriptState.class, "MSG_schemaActivated");
        // The success step info is set before any hook runs, so it stays in place even when a
        // failure path returns a GenericMessageState.
        setLastStepInfo(new StepInfoImpl(msg, true));
        // Built first because both failure paths pass it on to GenericMessageState as the state
        // that follows.
        SchemaProviderImpl.StateEx nextState = new SchemaActiveState(getPropsProvider(), schema, getCleaners());

        final String userName = DIFUtilities.getIJCUsername(schema);
        final XAttributeCapability xAttrCap = DIFUtilities.findCapability(schema, XAttributeCapability.class);
        if (xAttrCap != null) {
            final String scriptString = xAttrCap.getXAttribute("XATTR_SCHEMA_INIT_SCRIPT");
            // A missing or blank script is skipped and only the handlers run.
            if (scriptString != null && scriptString.trim().length() > 0) {
                final Script script = Script.newInstance(scriptString, NbBundle.getMessage(RunInitScriptState.class, "SCRIPT_schema_init"));
                final Optional<String> validationResults = script.validate();
                // A present result means the script is invalid: it is not run, no cleaner is
                // pushed, and the handlers are skipped because of the early return.
                if (validationResults.isPresent()) {
                    return new GenericMessageState(NbBundle.getMessage(RunInitScriptState.class, "TITLE_RunInitScriptFailure"),
                                                   NbBundle.getMessage(RunInitScriptState.class, "MSG_RunInitScriptFailure", validationResults.get()),
                                                   getPropsProvider(),
                                                   props,
                                                   nextState,
                                                   getCleaners()
                                                   );
                } else {
                    // The cleaner is pushed only after on_connect returns; nothing here catches an
                    // exception thrown by the call.
                    script.callClosureByName(ON_CONNECT, false, schema, userName);
                    getCleaners().push(new ScriptCleaner(script, schema, userName));
                }
            }
        }

        final Collection<? extends DFSchemaInitHandler> initHandlers = Lookup.getDefault().lookupAll(DFSchemaInitHandler.class);
        // Handlers run in Lookup order. The first one that throws stops the loop and gets no
        // cleaner, while the cleaners of earlier handlers stay on the stack.
        for (DFSchemaInitHandler initHandler : initHandlers) {
            try {
                initHandler.onConnect(schema, userName);
                getCleaners().push(new HandlerCleaner(initHandler, schema, userName));
            } catch (Exception ex) {
                final String className = initHandler.getClass().getName();
                LOG.log(Level.INFO, "Schema init handler " + className + " failed", ex);

                return new GenericMessageState(NbBundle.getMessage(RunInitScriptState.class, "TITLE_SchemaInitHandlerFailure"),
                                               NbBundle.getMessage(RunInitScriptState.class, "MSG_SchemaInitHandlerFailure", className, ex.getMessage()),
                                               getPropsProvider(),
                                               props,
                                               nextState,
                                               getCleaners()
                                               );
            }
        }

        return nextState;

    }

    /**
     * Calls the script's on_disconnect closure with the same schema and user name that on_connect
     * received.
     */
    private static class ScriptCleaner implements StateCleaner {
        private final Script script;
        private final DFSchema schema;
        private final String userName;

        ScriptCleaner(Script script, DFSchema schema, String userName) {
            this.script = script;
            this.schema = schema;
            this.userName = userName;
        }

        @Override
        public void cleanUpState(DFEnvironmentRO env) {
            script.callClosureByName(ON_DISCONNECT, false, schema, userName);
        }
    }

    private static class HandlerCleaner implements StateCleaner {
        private final DFSchemaInitHandler initHandler;
        private final DFSchema schema;
        private final String userName;

        HandlerCleaner(DFSchemaInitHandler initHandler, DFSchema schema, String userName) {
            this.initHandler = initHandler;
            this.schema = schema;
            this.userName = userName;
        }

        @Override
        public void cleanUpState(DFEnvironmentRO env) {
            // A failing onDisconnect is logged and not rethrown.
            try {
                initHandler.onDisconnect(schema, userName);
            } catch (Exception ex) {
                final String className = initHandler.getClass().getName();
                LOG.log(Level.INFO, "Schema init handler " + className + " failed", ex);
            }
        }
    }

}
