package com.nordedex.iseek.license;

import java.util.prefs.Preferences;

public class ExpiryPreferences {

    /**
     * The node is per user and per package, so every user of the computer has a separate flag.
     */
    private static Preferences getPreferences() {
        return Preferences.userNodeForPackage(ExpiryPreferences.class);
    }

    /**
     * Reads the previously recorded expired flag and optionally records a new one.
     *
     * @param wasExpiredLastTime if non-null, this will be recorded as the new flag. If null this won't be touched.
     * @return the previously recorded flag, or null if none was recorded.
     */
    public static Boolean expiredFlag(Boolean wasExpiredLastTime) {
        Preferences prefs = getPreferences();
        String val = prefs.get("expired", null);
        // Anything stored other than "true" (ignoring case) reads back as false.
        Boolean toReturn = val == null ? null : Boolean.parseBoolean(val);

        if (wasExpiredLastTime != null) {
            prefs.putBoolean("expired", wasExpiredLastTime);
        }
        return toReturn;
    }

    /**
     * Returns true only when an expired license was replaced by a valid system-wide license. In
     * that case the expired-license dialog is skipped.
     */
    boolean updateExpiredState(boolean applyExpiredLicense, ActiveLicense activeLicense) {
        boolean licenseExpiredNow = activeLicense.isExpiredNow();
        boolean licenseJustExpired;
        if (activeLicense.getLicenseInformation() instanceof ServerLicenseInformation) {
            // For server licenses the value written is the inverse of "expired now". The previous
            // flag is then compared against the current state to detect the change.
            Boolean existingFlag = expiredFlag(!licenseExpiredNow);
            // True only when a previous flag exists, it equals the current expired state, applying
            // is requested, and the license is not expired now.
            licenseJustExpired = existingFlag != null && existingFlag == licenseExpiredNow && applyExpiredLicense && !licenseExpiredNow;
        }
        else {
            licenseJustExpired = applyExpiredLicense && activeLicense.isExpired();
        }

        if(licenseJustExpired && applyExpiredLicense) {
            // The old level name is captured before adoption, because adoption replaces the
            // license behind activeLicense.
            String oldLicenseName = activeLicense.getLicenseInformation().getLicenseType().getLevel().toString();
            boolean appliedSystemWide = adoptSystemWideLicense(activeLicense);

            if (appliedSystemWide) {
                LicenseDialogs.showPersonalLicenseExpired(activeLicense.getLicenseInformation().getLicenseType().getLevel().toString(), oldLicenseName);
                return true;
            }
        }

        if(licenseJustExpired && !activeLicense.getLicenseInformation().isCloudLicense()) {
            if(LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Flexnet_borrowed) {
                // reload a borrowed license before reporting the expiry
                GeneiousLicenseImplementation.reload(false);
            }

            // Display a dramatic message
            LicenseDialogs.applyExpiredLicense(activeLicense);
        }
        return false;
    }

    /**
     *
     * @param applyingTo the license that has just expired
     * @return true if a valid system-wide license was applied instead
     */
    private boolean adoptSystemWideLicense(ActiveLicense applyingTo) {
        // Only the Geneious licensing method can fall back to a system-wide license.
        if ( LicensingMethod.getPreferredLicensingMethod() != LicensingMethod.Geneious ) {
            return false;  // no point if we are using a license server
        }

        synchronized(this) {
            if(applyingTo.getLicenseInformation().isLicensedToAComputerNotAUser()) {
                return false;  // already a system-wide license
            }

            ActiveLicense currentSystemWideLicense;
            try {
                // A load failure is treated the same as having no system-wide license.
                currentSystemWideLicense = LicenseLoader.getInstance(false).loadLicense(true);
            } catch (LicenseSerializer.LicenseLoadException e) {
                currentSystemWideLicense = null;
            }

            boolean validSystemWideLicensePresent = currentSystemWideLicense != null && !currentSystemWideLicense.isExpired() && currentSystemWideLicense.isValid();
            if(!validSystemWideLicensePresent) {
                return false;  // no point if no good system wide one is available
            }

            // switch to the valid system-wide license
            applyingTo.getLicenseManager().applyLicense(currentSystemWideLicense, true);
        }
        // The refresh runs outside the lock, after the new license has been applied.
        applyingTo.refresh();
        return true;
    }
}
