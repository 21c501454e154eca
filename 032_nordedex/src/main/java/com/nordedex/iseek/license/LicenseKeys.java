/*
 * Turns a license's key into its encoded string form through Utils, and returns null for a license
 * that carries no key.
 */
package com.nordedex.iseek.license;

import com.nordedex.utilities.Utils;

public final class LicenseKeys {
    public static String encodeLicenseKey(LicenseInformation toBeEncoded) {
        assert toBeEncoded != null;
        if (!toBeEncoded.hasKey()) {
            return null;
        }
        return Utils.encode(Utils.transformKey(toBeEncoded.getKey()));
    }
}
