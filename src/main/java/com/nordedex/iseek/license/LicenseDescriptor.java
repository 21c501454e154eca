/*
 * Describes a license type: level, description, trial, commercial, tamper and subtype details.
 */
package com.nordedex.iseek.license;

public interface LicenseDescriptor {
    Level getLevel();
    String getLicenseLevelDescription();

    boolean isTrialLicense();
    int getMaxDateTampers();
    boolean isForCommercialUse();
    String getSubtype();
}
