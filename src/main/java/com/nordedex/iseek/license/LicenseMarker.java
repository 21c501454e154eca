package com.nordedex.iseek.license;

/**
 * Remembers whether the licence last stored for this computer belongs to the computer (licensing
 * every user of it) rather than to one user.
 */
final class LicenseMarker {
    private static volatile boolean licensedToComputer = false;

    private LicenseMarker() {
    }

    static void setLicensedToComputer(boolean licensedToComputer) {
        LicenseMarker.licensedToComputer = licensedToComputer;
    }

    static boolean isLicensedToComputer() {
        return licensedToComputer;
    }
}
