/*
 * Derives a license's status from a ManagedLicense, checking in a fixed order. A changed clock
 * wins, then expiry, then a Standard level, then disabled features, and then, when asked, the
 * version-based expiry test.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.AppBuild;

final class LicenseStatusChecker {
    private final ManagedLicense data;

    LicenseStatusChecker(ManagedLicense data) {
        this.data = data;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LicenseStatusChecker;
    }

    LicenseStatus getStatus(boolean considerExpiryDate) {
        if (!data.isClockUntampered()) return LicenseStatus.ForcedDeactivated;
        if (data.isLicenseExpired()) return LicenseStatus.Expired;
        // A Standard level counts as having no license, and this is checked before the features
        // flag.
        if (data.getLicenseInformation().getLicenseType().getLevel().equals(Level.Standard)) return LicenseStatus.NoLicense;
        if (!data.isFeaturesEnabled()) return LicenseStatus.UserDeactivated;
        if (considerExpiryDate && !hasValidExpiry()) return LicenseStatus.Expired;
        return LicenseStatus.Active;
    }

    private boolean hasValidExpiry() {
        // Without an expiry date, a license passes only if its highest licensed version reaches
        // the current major version. For example, version 8 under major version 9 fails, so
        // getStatus(true) gives Expired.
        return data.getLicenseInformation().getExpiryDate() != null || data.getLicenseInformation().getUltraVersion() >= AppBuild.getMajorVersion();
    }

    LicenseStatus getCurrentStatus() {
        if (!data.isClockUntampered()) {
            return LicenseStatus.ForcedDeactivated;
        }
        return getStatus(true);
    }

    final boolean isLicenseActive() {
        if (data.getLicenseInformation().getUltraVersion() == -1) return false;
        return getStatus(false).activeLicense() && !getStatus(true).activeLicense();
    }
}
