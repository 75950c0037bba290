/*
 * Common base for schema-provider states. It keeps a state's display name, the command and
 * progress labels for moving to the next phase, the outcome of the last step and a stack of
 * cleaners. Subclasses record outcomes through setLastStepInfo, and getResult reports them; until
 * one is set, a default in-progress message is returned. Options, schema and the initial-state
 * flag default to null, null and false.
 */
package com.im.df.impl.db.sprovider;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFSchema;
import com.im.df.impl.db.api.DBImplSchemaProvider;

import java.util.Stack;

import org.openide.util.NbBundle;

abstract class AbstractState implements SchemaProviderImpl.StateEx {

    private final DBImplSchemaProvider.PropsProvider propsProvider;
    private final String name;
    private final String nextPhaseCommand;
    private final String nextPhaseProgress;
    /**
     * Kept by reference, so cleaners pushed onto the passed stack by any other holder of it are
     * also run by cleanUp.
     */
    private final Stack<StateCleaner> cleaners;
    private DFSchemaProvider.StepInfo lastStepInfo;

    protected AbstractState(DBImplSchemaProvider.PropsProvider propsProvider, String name, String nextPhaseCommand, String nextPhaseProgress, Stack<StateCleaner> cleaners) {
        this.propsProvider = propsProvider;
        this.name = name;
        this.nextPhaseCommand = nextPhaseCommand;
        this.nextPhaseProgress = nextPhaseProgress;
        this.cleaners = cleaners;
    }

    protected final Stack<StateCleaner> getCleaners() {
        return cleaners;
    }

    protected final void setLastStepInfo(DFSchemaProvider.StepInfo lastStepInfo) {
        this.lastStepInfo = lastStepInfo;
    }

    @Override
    public String toString() {
        return super.toString() + "[" + name + "]";
    }

    @Override
    public final DBImplSchemaProvider.PropsProvider getPropsProvider() {
        return propsProvider;
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final String getNextPhaseCommand() {
        return nextPhaseCommand;
    }

    @Override
    public final String getNextPhaseProgressName() {
        return nextPhaseProgress;
    }
    
    @Override
    public Object getOptions() {
        return null;
    }

    @Override
    public DFSchema getSchema() {
        return null;
    }
    
    /**
     * The fallback step is rebuilt on each call and always reports success as false.
     */
    @Override
    public final DFSchemaProvider.StepInfo getResult() {
        if (lastStepInfo != null) {
            return lastStepInfo;
        } else {
            return new StepInfoImpl(
                    NbBundle.getMessage(ProxyState.class, "MSG_SchemaInitStepInProgress", getName()),
                    false);
        }
    }

    @Override
    public boolean isInitial() {
        return false;
    }

    /**
     * Pops until the stack is empty, so cleaners run in reverse order of pushing and a second call
     * finds nothing to do. An exception from one cleaner stops the loop and leaves the remaining
     * cleaners on the stack.
     */
    @Override
    public final void cleanUp(DFEnvironmentRO env) {
        while (!cleaners.empty()) {
            StateCleaner cleaner = cleaners.pop();
            cleaner.cleanUpState(env);
        }
    }
    
}
