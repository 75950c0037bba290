/*
 * Stand-in for the outside chemistry toolkit's licence manager. It never grants
 * a licence: isLicensed answers false for every product, and nothing changes that.
 */
package chemaxon.license;

public final class LicenseManager {

    private LicenseManager() {
    }

    public static boolean isLicensed(String product) {
        return false;
    }

}
