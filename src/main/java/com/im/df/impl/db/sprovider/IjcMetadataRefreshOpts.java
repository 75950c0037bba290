/*
 * Options for IjcMetadataRefresh, holding its message and a confirmation flag that confirmUpgrade
 * sets to true.
 */
package com.im.df.impl.db.sprovider;

import com.im.df.api.sprovider.options.UpgradeConfirmationOptions;
import com.im.ijcs.api.DFConfiguration;

public final class IjcMetadataRefreshOpts implements UpgradeConfirmationOptions {
    private final String message;
    /**
     * The flag starts true in connect-backend mode, so the update is then applied without
     * confirmUpgrade being called; otherwise it starts false.
     */
    private boolean upgradeConfirmed = DFConfiguration.isConnectBackendMode();

    public IjcMetadataRefreshOpts(String message) {
        this.message = message;
    }

    public boolean isUpgradeConfirmed() {
        return upgradeConfirmed;
    }

    public void setUpgradeConfirmed(boolean upgradeConfirmed) {
        this.upgradeConfirmed = upgradeConfirmed;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void confirmUpgrade() {
        setUpgradeConfirmed(true);
    }

}
