package com.nordedex.utilities;

/**
 * Features an administrator can switch off in the properties file; see {@link AdminProperties}.
 */
public class FeatureSwitches {

    private FeatureSwitches() {
    }

    /**
     * @return false only if the administrator set the feature to "false"
     */
    public static boolean isEnabled(String feature) {
        return AdminProperties.getBoolean(feature);
    }
}
