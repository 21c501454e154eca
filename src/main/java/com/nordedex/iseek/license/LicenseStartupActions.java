package com.nordedex.iseek.license;

/**
 * The licence work done at start up.
 */
public class LicenseStartupActions {
    private LicenseStartupActions() {
    }

    /**
     * Loads the licence and starts its periodic check.
     */
    public static void perform() {
        GeneiousLicenseImplementation.makeSureInitialized();
    }
}
