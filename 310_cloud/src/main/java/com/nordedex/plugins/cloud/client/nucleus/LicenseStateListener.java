/*
 * Declares a single callback, updateLicenseState, that takes one boolean flag.
 */
package com.nordedex.plugins.cloud.client.nucleus;

public interface LicenseStateListener {
    void updateLicenseState(boolean shouldLicense);
}
