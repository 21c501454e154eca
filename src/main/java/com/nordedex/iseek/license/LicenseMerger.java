package com.nordedex.iseek.license;

/**
 * Chooses between two stored licences (for instance the user's and the computer's): a valid one
 * over an invalid one, an unexpired one over an expired one, a purchased one over any other. When
 * neither is better the preferred one is kept.
 */
final class LicenseMerger {
    private LicenseMerger() {
    }

    /**
     * @param preferred the licence kept when neither is better, or null
     * @param other     the other licence, or null
     * @return the better of the two, or null if both are null
     */
    static LicenseState merge(LicenseState preferred, LicenseState other) {
        if (preferred == null) {
            return other;
        }
        if (other == null) {
            return preferred;
        }
        return rank(other) > rank(preferred) ? other : preferred;
    }

    private static int rank(LicenseState license) {
        if (!license.isValid()) {
            return 0;
        }
        if (license.isExpired()) {
            return 1;
        }
        return license.isPurchased() ? 3 : 2;
    }
}
