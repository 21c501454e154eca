package com.nordedex.iseek.license;

/**
 * Combination of common operations on license types.
 *
 */
interface LicenseType {
    Level getLevel();

    String getLicenseLevelDescription();

    boolean isTrialLicense();

    /**
     * @return the maximum number of date tampers allowed for this license type.
     */
    int getMaxDateTampers();

    boolean isForCommercialUse();
    
    String getSubtype();
}
