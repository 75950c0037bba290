/*
 * Mutable confirmation holder for the Derby upgrade state, which also carries the prompt message
 * and the engine and database version strings. UpgradeDerbyDb checks isUpgradeConfirmed on each
 * step and moves on once it is true.
 */
package com.im.df.impl.db.sprovider;

import com.im.df.api.sprovider.options.UpgradeConfirmationOptions;
import com.im.ijcs.api.DFConfiguration;

/**
 * Options for UpgradeDerbyDb State.
 *
 * @see UpgradeDerbyDb
 */
public final class UpgradeDerbyDbOpts implements UpgradeConfirmationOptions {

    private final String message;

    private final String engineVersion;

    private final String databaseVersion;

    /**
     * Starts true in connect-backend mode, so UpgradeDerbyDb proceeds there without an explicit
     * confirmation.
     */
    private boolean upgradeConfirmed = DFConfiguration.isConnectBackendMode();

    UpgradeDerbyDbOpts(String message, String engineVersion, String databaseVersion) {
        this.message = message;
        this.engineVersion = engineVersion;
        this.databaseVersion = databaseVersion;
    }

    public String getEngineVersion() {
        return this.engineVersion;
    }

    public String getDatabaseVersion() {
        return this.databaseVersion;
    }

    @Override
    public boolean isUpgradeConfirmed() {
        return upgradeConfirmed;
    }

    public void setUpgradeConfirmed(boolean upgradeConfirmed) {
        this.upgradeConfirmed = upgradeConfirmed;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void confirmUpgrade() {
        setUpgradeConfirmed(true);
    }

}
