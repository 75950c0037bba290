/*
 * Confirmation holder for one JChem table upgrade action, carrying that action's question and
 * warning text. UpgradeJChemTablesState creates a new one for each action and checks
 * isUpgradeConfirmed before performing it.
 */
package com.im.df.impl.db.sprovider;

import com.im.df.api.sprovider.options.UpgradeConfirmationOptions;
import com.im.ijcs.api.DFConfiguration;

/**
 * Options for UpgradeJChemTablesState State.
 */
public class UpgradeJChemTablesStateOpts implements UpgradeConfirmationOptions {

    private final String question;
    private final String warning;
    /**
     * Starts true in connect-backend mode, so actions run there without an explicit confirmation.
     */
    private boolean upgradeConfirmed = DFConfiguration.isConnectBackendMode();

    UpgradeJChemTablesStateOpts(String question, String warning) {
        this.question = question;
        this.warning = warning;
    }

    public String getQuestion() {
        return question;
    }

    public String getWarning() {
        return warning;
    }

    @Override
    public boolean isUpgradeConfirmed() {
        return upgradeConfirmed;
    }

    public void setUpgradeConfirmed(boolean upgradeConfirmed) {
        this.upgradeConfirmed = upgradeConfirmed;
    }

    public void confirmUpgrade() {
        setUpgradeConfirmed(true);
    }

}
