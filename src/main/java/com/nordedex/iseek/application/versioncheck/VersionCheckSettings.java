package com.nordedex.iseek.application.versioncheck;

/**
 * Whether checking for new versions may be started.
 */
public final class VersionCheckSettings {
    private VersionCheckSettings() {
    }

    /**
     * @return false: checking for new versions needs the vendor's server, which this program does not contact
     */
    public static boolean isCheckAllowed() {
        return false;
    }
}
