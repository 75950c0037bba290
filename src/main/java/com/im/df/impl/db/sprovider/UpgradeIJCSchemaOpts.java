/*
 * Mutable confirmation holder for an IJC schema upgrade, carrying the prompt message together with
 * the software and database schema versions. The flag is read through isUpgradeConfirmed and set
 * either directly or through confirmUpgrade.
 */
package com.im.df.impl.db.sprovider;

import com.chemaxon.ijc.db.dao.schema.api.IjcSchemaVersion;
import com.im.df.api.sprovider.options.UpgradeConfirmationOptions;
import com.im.ijcs.api.DFConfiguration;

/**
 * Options for confirming the upgrade of an IJC schema.
 */
public class UpgradeIJCSchemaOpts implements UpgradeConfirmationOptions {

    private final String message;

    private final IjcSchemaVersion softwareVersion;

    private final IjcSchemaVersion databaseVersion;

    /**
     * Starts true in connect-backend mode, or when the system property
     * SchemaInitManager.test.import is set to any value, so those runs need no explicit
     * confirmation.
     */
    private boolean upgradeConfirmed = DFConfiguration.isConnectBackendMode()
            || (System.getProperty("SchemaInitManager.test.import") != null);

    UpgradeIJCSchemaOpts(String message, IjcSchemaVersion softwareVersion, IjcSchemaVersion databaseVersion) {
        this.message = message;
        this.softwareVersion = softwareVersion;
        this.databaseVersion = databaseVersion;
    }

    public IjcSchemaVersion getSoftwareVersion() {
        return softwareVersion;
    }

    public IjcSchemaVersion getDatabaseVersion() {
        return databaseVersion;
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

    public void confirmUpgrade() {
        setUpgradeConfirmed(true);
    }

}
