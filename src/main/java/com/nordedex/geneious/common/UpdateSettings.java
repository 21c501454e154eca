package com.nordedex.geneious.common;

import com.nordedex.utilities.ConfigOptions;

/**
 * Whether the program looks for new versions of itself.
 */
public class UpdateSettings {

    private UpdateSettings() {
    }

    /**
     * @return false when an administrator set the configuration option
     * "enable-check-internet-for-new-versions" to false, otherwise true
     */
    public static boolean isCheckingEnabled() {
        return !"false".equalsIgnoreCase(ConfigOptions.getValue("enable-check-internet-for-new-versions"));
    }
}
