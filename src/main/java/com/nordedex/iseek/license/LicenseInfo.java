package com.nordedex.iseek.license;

/**
 * Read-only view of a license's level, description, trial and commercial status, subtype, and
 * permitted date-tamper count.
 */
public interface LicenseInfo {

    Level getLevel();
    String getLicenseLevelDescription();
    boolean isTrialLicense();
    int getMaxDateTampers();
    boolean isForCommercialUse();
    String getSubtype();
}
