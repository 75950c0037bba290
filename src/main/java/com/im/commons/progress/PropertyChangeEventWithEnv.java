package com.im.commons.progress;

import java.beans.PropertyChangeEvent;

/**
 * A property change made within a task; listeners can report to the feedback of its environment.
 */
public class PropertyChangeEventWithEnv extends PropertyChangeEvent {

    /**
     * transient: the environment is not serialized, so a deserialized event returns null.
     */
    private final transient DFEnvironmentRO environment;

    public PropertyChangeEventWithEnv(Object source, String propertyName, Object oldValue, Object newValue,
            DFEnvironmentRO environment) {
        super(source, propertyName, oldValue, newValue);
        this.environment = environment;
    }

    public DFEnvironmentRO getEnvironment() {
        return environment;
    }
}
