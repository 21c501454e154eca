/*
 * Keeps a single counter copied into several encoded preferences, each stored as the prefix
 * followed by a number. The counter can only rise, and isCounterBelowLimit compares it with the
 * application's major version.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.utilities.Utils;

public class ChangeCounter {

    private static final String changedValuePrefix = "changedValue";

    private static EncodedPreference[] getStoredValues() {
        return LicenseSerializer.createPreferences("processid", "properties", "elements");
    }

    public static void setCounter(int value) {
        // A lower value is ignored, so the stored counter never decreases.
        if (getCounter() > value) return; // already set higher
        for (EncodedPreference encodedPreference : getStoredValues()) {
            encodedPreference.store(changedValuePrefix + value);
        }
    }

    public static String getTrialUrl() {
        return "https://desktop-links.example/request_trial?id=" + Utils.getUserId();
    }

    private static int getCounter() {
        // The floor is 5. Any value without the prefix, or with a non-numeric suffix, returns the
        // major version, which makes isCounterBelowLimit false. For example, "changedValue7" with
        // major version 9 gives 7, which is below the limit.
        int max = 5;
        for (EncodedPreference encodedPreference : getStoredValues()) {
            String value = encodedPreference.load("");
            if (value != null && !"".equals(value)) {
                try {
                    if (value.startsWith(changedValuePrefix)) {
                        max = Math.max(max, Integer.parseInt(value.substring(changedValuePrefix.length())));
                    } else {
                        return AppBuild.getMajorVersion();
                    }
                } catch (NumberFormatException e) {
                    return AppBuild.getMajorVersion();
                }
            }
        }
        return max;
    }

    public static boolean isCounterBelowLimit() {
        return getCounter() < AppBuild.getMajorVersion();
    }
}
