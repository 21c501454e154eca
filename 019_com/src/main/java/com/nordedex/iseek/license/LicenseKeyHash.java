package com.nordedex.iseek.license;

import com.nordedex.utilities.Utils;

/**
 * Unique identifier for the licence key.
 *
 */
public final class LicenseKeyHash {
    /**
     * This is a hash of the license key.
     * Throws {@link IllegalStateException} if the license is not loaded from a license key.
     */
    public static String getKeyHash(LicenseInformation licenseInformation) {
        assert licenseInformation!=null;
        // Only key-based licenses have a key; free and trial licenses return null from getKey.
        if(!isFromKey(licenseInformation)) {
            throw new IllegalStateException("tried to obtain license key hash on trial license");
        }
        // The hex string of the SHA of the raw key text, so identical keys always give the same
        // hash.
        return Utils.bytesToHexStringSlow(Utils.sha(licenseInformation.getKey()));
    }

    public static boolean isFromKey(LicenseInformation information){
        return information instanceof LicenseInformationFromKey;
    }
}
