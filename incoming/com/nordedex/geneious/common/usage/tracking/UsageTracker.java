package com.nordedex.geneious.common.usage.tracking;

import com.nordedex.geneious.usagetracking.UsageTrackingConstants;

/**
 * Records how features are used, such as the settings viewers are used with, in the local usage log only.
 */
public final class UsageTracker {
    private UsageTracker() {
    }

    /**
     * Records the value of a setting, e.g. ("SequenceViewer:wrap", "true").
     */
    public static void record(String key, String value) {
        UsageTrackingConstants.getUsageLogger().info(key + "=" + value);
    }
}
