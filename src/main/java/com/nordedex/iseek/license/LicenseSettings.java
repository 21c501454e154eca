package com.nordedex.iseek.license;

/**
 * Applies a change of licence settings.
 */
public class LicenseSettings {
    private LicenseSettings() {
    }

    /**
     * @param reload  whether the licence must be loaded again (e.g. after a new one was activated);
     *                otherwise listeners are just told that it changed
     * @param quietly whether to reload without messages
     */
    public static void update(boolean reload, boolean quietly) {
        if (reload) {
            GeneiousLicenseImplementation.reload(quietly);
        } else {
            GeneiousLicenseImplementation.fireLicenseChanged();
        }
    }
}
