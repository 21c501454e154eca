/*
 * Holds constant string keys for preference lookups; the private constructor stops instances from
 * being made.
 */
package com.nordedex.plugins.geneiouscloud.utils;

public class PreferencesNames {

    public static final String CLOUD_LICENSE_MANAGER_PREFS_KEY = "CloudLicensesManagerPrefs";
    public static final String BEARER_TOKEN_PREFERENCE = "bearerToken";

    private PreferencesNames() {
        // static utility class
    }

}
