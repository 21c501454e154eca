package com.nordedex.geneious.common.privateapi;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named features that are switched on while the plugin providing them is loaded.
 */
public final class FeatureFlags {
    private static final Set<String> enabled = ConcurrentHashMap.newKeySet();

    private FeatureFlags() {
    }

    public static boolean isEnabled(String feature) {
        return enabled.contains(feature);
    }

    public static void setEnabled(String feature, boolean on) {
        if (on) {
            enabled.add(feature);
        } else {
            enabled.remove(feature);
        }
    }
}
