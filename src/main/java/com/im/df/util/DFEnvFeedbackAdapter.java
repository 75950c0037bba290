/*
 * Exposes a DFEnvironmentRO as a DFFeedback by forwarding every progress, message and cancellation
 * call to the feedback the environment returns at call time, so it follows whatever feedback the
 * environment currently holds. Each adapter carries a random UUID string as its id, and listener
 * registration has no effect.
 */
package com.im.df.util;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFFeedback;

import java.beans.PropertyChangeListener;
import java.util.UUID;

public final class DFEnvFeedbackAdapter implements DFFeedback {

    private DFEnvironmentRO env;
    private String id;

    public DFEnvFeedbackAdapter(DFEnvironmentRO env) {
        id = UUID.randomUUID().toString();
        this.env = env;
    }

    private DFFeedback getDelegate() {
        return env.getFeedback();
    }

    @Override
    public boolean isCancelled() {
        return env.getFeedback().isCancelled();
    }

    public String getId() {
        return id;
    }

    @Override
    public void addMessage(Type type, Object message, Throwable t) {
        // The Object message is turned into text with toString, so it must be non-null, and is
        // passed on through the String overload.
        addMessage(Type.valueOf(type.toString()), message.toString(), t);
    }

    public void addMessage(Type type, String message, Throwable t) {
        getDelegate().addMessage(type, message, t);
    }

    @Override
    public void switchToIndeterminate() {
        getDelegate().switchToIndeterminate();
    }

    @Override
    public void switchToDeterminate(int workunits) {
        getDelegate().switchToDeterminate(workunits);
    }

    @Override
    public void progress(int workunit) {
        getDelegate().progress(workunit);
    }

    @Override
    public void finish() {
        getDelegate().finish();
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // no meaningful implementation
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        // no meaningful implementation
    }

}
