package com.nordedex.iseek.license;

import java.util.prefs.Preferences;

/**
 * Saves the licence when its state changes, and keeps the flag that says whether the user
 * switched the paid features off.
 */
class LicenseStorage {
    private static final String FEATURES_DISABLED_KEY = "featuresDisabled";
    private static final Preferences defaultPreferences = Preferences.userNodeForPackage(LicenseStorage.class);

    /**
     * @param preferences where the flag is kept; null for the default place
     * @return whether the paid features are switched off, or null if this was never stored
     */
    static Boolean readFlag(Preferences preferences) {
        Preferences node = preferences == null ? defaultPreferences : preferences;
        String value = node.get(FEATURES_DISABLED_KEY, null);
        return value == null ? null : Boolean.valueOf(value);
    }

    /**
     * Saves the licence and its features flag if its state changed.
     *
     * @param changed whether the state changed since it was last saved
     */
    void persist(boolean changed, ManagedLicense license) {
        if (!changed) {
            return;
        }
        defaultPreferences.put(FEATURES_DISABLED_KEY, Boolean.toString(!license.isFeaturesEnabled()));
        license.saveLicense();
    }
}
