package com.im.df.api.friend.commons;

import chemaxon.license.LicenseManager;

/**
 * The licences of the program, asked of the licence manager. Without the program's licence a local
 * schema still opens, but schema editing, the admin role and remote databases stay locked.
 */
public final class IJCLicenses {

    /**
     * The name of the program's licence.
     */
    private static final String IJC_LICENSE = "InstantJChem";

    private IJCLicenses() {
    }

    /**
     * @return true if the program is licensed in full
     */
    public static boolean hasIJCLicense() {
        return LicenseManager.isLicensed(IJC_LICENSE);
    }

    /**
     * @return true if schemas in remote databases may be opened
     */
    public static boolean hasRemoteDBLicense() {
        return LicenseManager.isLicensed(IJC_LICENSE);
    }
}
