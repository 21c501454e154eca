package com.nordedex.iseek.license;

import com.nordedex.geneious.common.AppBuild;

/**
 * Whether this computer may still activate a trial: one per major version.
 */
public class TrialHistory {
    private TrialHistory() {
    }

    public static boolean canActivateTrial() {
        return !TrialTracker.wasTrialActivated(AppBuild.getMajorVersion());
    }
}
