package com.im.df.api.friend.commons;

import chemaxon.license.LicenseManager;
import com.im.df.impl.db.api.DBImplSchemaProvider;

/**
 * The licences of the program, asked of the licence manager. Without the program's licence a local
 * schema still opens, but schema editing, the admin role and remote databases stay locked.
 */
public final class IJCLicenses {

    private IJCLicenses() {
    }

    /**
     * @return true if the program is licensed in full
     */
    public static boolean hasIJCLicense() {
        // The licence manager is asked on every call. The answer is not kept here.
        return LicenseManager.isLicensed(DBImplSchemaProvider.IJC_LICENSE);
    }

    /**
     * @return true if schemas in remote databases may be opened
     */
    public static boolean hasRemoteDBLicense() {
        return LicenseManager.isLicensed(DBImplSchemaProvider.IJC_LICENSE);
    }
}
