/*
 * Runs a non-empty sequence of states as if it were one state. Each proceedToNextState call steps
 * the state at the head of the pending list, moves a finished state to the processed list and puts
 * its successor at the head. Queries such as name, options, schema and props provider go to the
 * head of pending, or to the last processed state once pending is empty. cleanUp unwinds the
 * processed states newest first, and any later stepping is refused. List changes and reads are
 * synchronized on the pending list.
 */
package com.im.df.impl.db.sprovider;

import com.google.common.base.Preconditions;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFSchema;
import com.im.df.impl.db.api.DBImplSchemaProvider;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.ListIterator;

import org.openide.util.NbBundle;

final class ProxyState implements SchemaProviderImpl.StateEx {
    /**
     * States still to run; the head is the current one. It starts non-empty and only shrinks when
     * a state finishes without a successor.
     */
    private final LinkedList<SchemaProviderImpl.StateEx> pending;
    /**
     * States that have finished, in completion order; cleanUp walks it backwards.
     */
    private final LinkedList<SchemaProviderImpl.StateEx> processed;
    /**
     * Set by cleanUp; after it, proceedToNextState throws but the getters still answer.
     */
    private volatile boolean  cleanedUp       = false;
    /**
     * Step info of the most recently stepped inner state, read by getResult.
     */
    private volatile DFSchemaProvider.StepInfo lastStepResult = null;
    

    public ProxyState(SchemaProviderImpl.StateEx... states) {
        // Rejecting an empty sequence keeps the getters' fallback sound: pending can only become
        // empty after a state has moved to processed, so processed.getLast() then has an element.
        Preconditions.checkArgument(states.length > 0, "Expecting at least one state");

        this.pending = new LinkedList<>(Arrays.asList(states));
        this.processed = new LinkedList<>();
    }

    @Override
    public String toString() {
        return super.toString() + "[pending = " + pending + "; processed = " + processed + "]";
    }

    @Override
    public SchemaProviderImpl.StateEx proceedToNextState(DFEnvironmentRO env) {
        if (cleanedUp) {
            throw new IllegalStateException("ProxyState instance can no longer be used after calling its cleanUp() method.");
        }
        // Throws NoSuchElementException if called again after the sequence has finished and
        // returned null.
        final SchemaProviderImpl.StateEx state = pending.getFirst();
        SchemaProviderImpl.StateEx nextState = state.proceedToNextState(env);
        lastStepResult = state.getResult();
        
        // A state that returns itself is not done and stays at the head. Otherwise it is finished,
        // e.g. pending [A, B], A returns A2: processed [A], pending [A2, B]. If A returns null,
        // pending becomes [B].
        if (nextState != state) {
            synchronized(pending) {
                pending.remove(0);
                processed.add(state);

                if (nextState != null) {
                    pending.addFirst(nextState);
                }
            }
        }
        if (!pending.isEmpty()) {
            // An initial head state is handed back to the caller to drive directly; otherwise the
            // proxy keeps being the caller's current state. Null signals that every state has run.
            return pending.getFirst().isInitial() ? pending.getFirst() : this;
        }
        else {
            return null;
        }
    }

    /**
     * @return the state at the head of the sequence, or the last one run when all have finished
     */
    SchemaProviderImpl.StateEx getCurrentState() {
        synchronized(pending) {
            return !pending.isEmpty() ? pending.getFirst() : processed.getLast();
        }
    }

    @Override
    public DBImplSchemaProvider.PropsProvider getPropsProvider() {
        DBImplSchemaProvider.PropsProvider provider;
        synchronized(pending) {
            provider = !pending.isEmpty() ? pending.getFirst().getPropsProvider() : processed.getLast().getPropsProvider();
        }
        return provider;
    }

    @Override
    public void cleanUp(DFEnvironmentRO env) {
        //Calling cleanUp() on states in reverse.
        //Not using the  pending variable - there could be a multitude of states not yet processed.
        for (ListIterator<SchemaProviderImpl.StateEx> i = processed.listIterator(processed.size()); i.hasPrevious();) {
            final SchemaProviderImpl.StateEx state = i.previous();
            state.cleanUp(env);
        }
        // Flag set only after all processed states have been cleaned.
        cleanedUp = true;
    }

    @Override
    public String getName() {
        final String s;
        synchronized(pending) {
            s = !pending.isEmpty() ? pending.getFirst().getName() : processed.getLast().getName();
        }
        return s;
    }

    @Override
    public String getNextPhaseCommand() {
        final String s;
        synchronized(pending) {
            s = !pending.isEmpty() ? pending.getFirst().getNextPhaseCommand() : processed.getLast().getNextPhaseCommand();
        }
        return s;
    }

    @Override
    public String getNextPhaseProgressName() {
        final String s;
        synchronized(pending) {
            s = !pending.isEmpty() ? pending.getFirst().getNextPhaseProgressName() : processed.getLast().getNextPhaseProgressName();
        }
        return s;
    }

    @Override
    public Object getOptions() {
        final Object o;
        synchronized(pending) {
            o = !pending.isEmpty() ? pending.getFirst().getOptions() : processed.getLast().getOptions();
        }
        return o;
    }

    @Override
    public DFSchema getSchema() {
        final DFSchema schema;
        synchronized(pending) {
            schema = !pending.isEmpty() ? pending.getFirst().getSchema() : processed.getLast().getSchema();
        }
        return schema;
    }

    @Override
    public DFSchemaProvider.StepInfo getResult() {
        // Before the first step there is no inner result, so an in-progress message naming the
        // current state is built, with false as its flag.
        if (lastStepResult != null) {
            return lastStepResult;
        } else {
            return new StepInfoImpl(NbBundle.getMessage(ProxyState.class, "MSG_SchemaInitStepInProgress", getName()), false);
        }
    }

    @Override
    public boolean isInitial() {
        final boolean result;
        synchronized(pending) {
            result = !pending.isEmpty() ? pending.getFirst().isInitial() : processed.getLast().isInitial();
        }
        return result;
    }

    @Override
    public boolean isMandatory() {
        final boolean result;
        synchronized(pending) {
            // With nothing left pending, the proxy reports mandatory, with no confirmation and no
            // customizer needed.
            result = !pending.isEmpty() ? pending.getFirst().isMandatory() : true;
        }
        return result;
    }

    @Override
    public boolean requiresConfirmation() {
        final boolean result;
        synchronized(pending) {
            result = !pending.isEmpty() ? pending.getFirst().requiresConfirmation() : false;
        }
        return result;
    }
    
    @Override
    public boolean isCustomizerNeeded() {
        final boolean result;
        synchronized(pending) {
            result = !pending.isEmpty() ? pending.getFirst().isCustomizerNeeded() : false;
        }
        return result;
    }
}
