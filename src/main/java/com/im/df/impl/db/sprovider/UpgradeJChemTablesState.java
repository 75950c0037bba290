/*
 * A confirmation state that steps through the JChem table upgrade actions one at a time. The
 * constructor takes the first action from the iterator, so the iterator must have a pending
 * action. Each confirmed proceedToNextState performs the current action. It then either takes the
 * next action and stays on this state, or returns null once none remain. New options are built for
 * every action, so outside connect-backend mode each action must be confirmed again.
 */
package com.im.df.impl.db.sprovider;

import com.chemaxon.dif.db.api.schema.DBSchemaImpl;
import com.im.commons.progress.CancelException;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.impl.db.api.DBImplSchemaProvider;

import java.sql.SQLException;
import java.util.Properties;
import java.util.Stack;
import java.util.logging.Logger;

import org.openide.util.NbBundle;

/**
 * State for the upgrade of JChem tables.
 */
final class UpgradeJChemTablesState extends AbstractState {

    @SuppressWarnings("unused")
    private static final Logger LOGGER = Logger.getLogger(UpgradeJChemTablesState.class.getName());

    private final UpgradeJChemIterator upgraderIterator;

    private UpgradeJChemIterator.UpgradeAction upgradeAction;

    private UpgradeJChemTablesStateOpts options;

    UpgradeJChemTablesState(final Properties props,
                            DBImplSchemaProvider.PropsProvider propsProvider, final DBSchemaImpl schema, UpgradeJChemIterator upgraderIterator, Stack<StateCleaner> cleaners) {
        super(propsProvider,
                createName(props),
                NbBundle.getMessage(UpgradeJChemTablesState.class, "MSG_upgrade"),
                NbBundle.getMessage(UpgradeJChemTablesState.class, "MSG_upgradingJChemTables"), cleaners);
        this.upgraderIterator = upgraderIterator;
        // The iterator's next throws NoSuchElementException when no action is pending, and
        // IllegalStateException when the previous action was returned but not yet performed.
        this.upgradeAction = upgraderIterator.next();
        createOptions();
    }

    private static String createName(Properties p) {
        // Falls back to "?" when the properties have no schema.name.
        return NbBundle.getMessage(UpgradeJChemTablesState.class, "MSG_jChemTableUTD", p.getProperty("schema.name", "?"));
    }

    /**
     * Replacing the options drops any earlier confirmation; the new flag starts from the
     * connect-backend default.
     */
    private void createOptions() {
        options = new UpgradeJChemTablesStateOpts(upgradeAction.getQuestion(), upgradeAction.getWarning());
    }

    @Override
    public Object getOptions() {
        return options;
    }

    @Override
    public boolean requiresConfirmation() {
        return true;
    }

    @Override
    public SchemaProviderImpl.StateEx proceedToNextState(DFEnvironmentRO env) {
        if (options.isUpgradeConfirmed()) {
            try {
                upgradeAction.performNextAction(env);
            } catch (CancelException exc) {
                // the upgrade is cancelled by user
                setLastStepInfo(new StepInfoImpl(exc.getMessage(), exc));
                // On cancel or SQL failure the same action stays current, and the new options
                // require it to be confirmed again before a retry.
                createOptions();
                return this;
            } catch (SQLException exc) {
                setLastStepInfo(new StepInfoImpl(NbBundle.getMessage(UpgradeJChemTablesState.class, "MSG_upgradeFailed", exc.getMessage()), exc));
                createOptions();
                return this;
            }
            // performNextAction has already moved the iterator on, so hasNext here reflects the
            // actions still pending.
            if (upgraderIterator.hasNext()) {
                upgradeAction = upgraderIterator.next();
                setLastStepInfo(new StepInfoImpl(NbBundle.getMessage(UpgradeJChemTablesState.class, "MSG_upgradePhaseSuccessful"), true));
                createOptions();
                return this;
            }

            setLastStepInfo(new StepInfoImpl(NbBundle.getMessage(UpgradeJChemTablesState.class, "MSG_upgradeSuccessful"), true));
            // Null is returned instead of a next state once every action has been performed.
            return null;
        }
        // Without confirmation nothing is performed and the same action remains current.
        setLastStepInfo(new StepInfoImpl(NbBundle.getMessage(UpgradeJChemTablesState.class, "MSG_plsSelYesIfAgree"), false));
        return this;
    }

}
