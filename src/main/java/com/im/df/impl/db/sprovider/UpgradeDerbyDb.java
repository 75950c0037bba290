/*
 * A confirmation state that has to be passed before the Derby database upgrade is attempted.
 * proceedToNextState keeps returning this state, with a step marked as unable to continue, until
 * the options are confirmed. Once they are confirmed it calls cleanUp, records a continuing step
 * and hands over to a new InitState. That InitState reads its properties through a wrapper that
 * adds PROP_UPGRADE_DERBY_DB_CONFIRMED=true.
 */
package com.im.df.impl.db.sprovider;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFCapability;
import com.im.df.impl.db.api.DBImplSchemaProvider;

import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.Stack;

import org.openide.util.NbBundle;

final class UpgradeDerbyDb extends AbstractState {

    /**
     * Key that PP adds, with value true, to the properties read by the following InitState.
     */
    public static final String PROP_UPGRADE_DERBY_DB_CONFIRMED = "PROP_UPGRADE_DERBY_DB_CONFIRMED"; // NOI18N

    private final UpgradeDerbyDbOpts options;

    /**
     * The engine and database versions are kept only in the options object.
     */
    UpgradeDerbyDb(DBImplSchemaProvider.PropsProvider propsProvider, Stack<StateCleaner> cleaners, String engineVersion, String databaseVersion) {
        super(propsProvider, NbBundle.getMessage(UpgradeDerbyDb.class, "MSG_UpgradeDerbyDbTitle"), NbBundle.getMessage(UpgradeDerbyDb.class, "MSG_DoUpgradeDerbyDb"), NbBundle.getMessage(UpgradeDerbyDb.class, "MSG_UpgradingDerbyDb"), cleaners);
        options = new UpgradeDerbyDbOpts(NbBundle.getMessage(UpgradeDerbyDb.class, "MSG_UpgradeDerbyDb"), engineVersion, databaseVersion);
    }

    @Override
    public SchemaProviderImpl.StateEx proceedToNextState(DFEnvironmentRO env) {
        // Confirmation can already be true when the state is built in connect-backend mode, so the
        // first call can go straight through.
        if (options.isUpgradeConfirmed()) {
            cleanUp(env);
            StepInfoImpl stepInfo = new StepInfoImpl(NbBundle.getMessage(UpgradeDerbyDb.class, "MSG_AttemptingDerbyDbUpgrade"), true);
            stepInfo.setCanContinue(true);
            setLastStepInfo(stepInfo);
            // Wraps the current provider so the new InitState reads the original properties plus
            // the confirmation flag, while writes still go to the original provider.
            return new InitState(new PP(getPropsProvider()));
        } else {
            StepInfoImpl stepInfo = new StepInfoImpl(NbBundle.getMessage(UpgradeDerbyDb.class, "MSG_ConfirmDerbyDbUpgrade"), false);
            stepInfo.setCanContinue(false);
            setLastStepInfo(stepInfo);
            // Returning this keeps the same state until confirmUpgrade or
            // setUpgradeConfirmed(true) is called on the options.
            return this;
        }
    }

    @Override
    public Object getOptions() {
        return options;
    }

    @Override
    public boolean requiresConfirmation() {
        return true;
    }

    /**
     * PropertiesProvider which returns real PropertiesProvider's properties and the extra property PROP_UPGRADE_DERBY_DB_CONFIRMED=true.
     */
    private static final class PP implements DBImplSchemaProvider.PropsProviderExtra {

        private final DBImplSchemaProvider.PropsProvider orig;

        PP(DBImplSchemaProvider.PropsProvider orig) {
            this.orig = orig;
        }

        @Override
        public DFCapability getCapabilityToAddToSchema() {
            // Passes on the extra capability only when the wrapped provider offers one; otherwise
            // returns null.
            return orig instanceof DBImplSchemaProvider.PropsProviderExtra ? ((DBImplSchemaProvider.PropsProviderExtra) orig).getCapabilityToAddToSchema() : null;
        }

        @Override
        public Properties readProperties() throws IOException {
            // Copies into a new Properties object, so the flag is not set on the object the
            // wrapped provider returned.
            Properties p = new Properties();
            p.putAll(orig.readProperties());
            p.setProperty(PROP_UPGRADE_DERBY_DB_CONFIRMED, Boolean.TRUE.toString());
            return p;
        }

        @Override
        public void rewriteProperties(Properties propsToWrite, List<String> propsToClear) throws IOException {
            orig.rewriteProperties(propsToWrite, propsToClear);
        }
    }

}
