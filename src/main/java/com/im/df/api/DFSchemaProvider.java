package com.im.df.api;

import com.im.commons.progress.DFEnvironmentRW;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFSchema;
import java.beans.PropertyChangeListener;
import java.io.IOException;

/**
 * Opens a schema step by step (connect, log in, upgrade...), and closes or deletes it. Each step
 * is a {@link State}; {@link #proceedToNextState(DFEnvironmentRW)} runs the current one.
 */
public interface DFSchemaProvider {

    SchemaType getSchemaType();

    /**
     * @return the current step
     */
    State getState();

    /**
     * @return the outcome of the last step run
     */
    StepInfo getLastStateResult();

    /**
     * @return the schema, null until it is open
     */
    DFSchema getSchema();

    DFLockable getLockable();

    /**
     * Runs the current step with its options and moves to the next one.
     */
    StepInfo proceedToNextState(DFEnvironmentRW env);

    /**
     * Takes a DFEnvironmentRW, so the caller must hold a lock, as for proceedToNextState and
     * deleteSchema.
     */
    void closeSchema(DFEnvironmentRW env);

    /**
     * @param deleteMetaDataTables whether the tables of the schema's metadata are dropped too
     */
    void deleteSchema(DFEnvironmentRW env, boolean deleteMetaDataTables) throws IOException;

    void addPropertyChangeListener(PropertyChangeListener listener);

    void removePropertyChangeListener(PropertyChangeListener listener);

    /**
     * A step of opening a schema.
     */
    interface State {

        String getName();

        /**
         * @return the name of the command that runs this step
         */
        String getNextPhaseCommand();

        /**
         * @return the name of the progress shown while this step runs
         */
        String getNextPhaseProgressName();

        /**
         * @return the options the user sets before the step runs, or null
         */
        Object getOptions();

        DFSchema getSchema();

        /**
         * @return the outcome of the step that led here
         */
        StepInfo getResult();

        /**
         * @return true for the step a closed schema starts at
         */
        boolean isInitial();

        /**
         * @return false if the user may skip the step
         */
        default boolean isMandatory() {
            // Steps are mandatory unless a state overrides this.
            return true;
        }

        /**
         * @return true if the user must confirm the step before it runs
         */
        default boolean requiresConfirmation() {
            // By default a step runs without asking the user.
            return false;
        }

        /**
         * @return true if the user must see the options: by default when there are options
         */
        default boolean isCustomizerNeeded() {
            // A state with options that need no showing must override this to return false.
            return getOptions() != null;
        }
    }

    /**
     * The outcome of a step.
     */
    interface StepInfo {

        /**
         * @return true if the opening can go on
         */
        boolean canContinue();

        /**
         * Asked separately from canContinue: success alone does not decide whether the opening may
         * go on.
         */
        boolean isSuccessful();

        /**
         * The text to show for the outcome.
         */
        String getMessage();

        /**
         * @return the failure, or null
         */
        Exception getException();
    }
}
