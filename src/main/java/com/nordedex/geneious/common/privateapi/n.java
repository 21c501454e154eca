package com.nordedex.geneious.common.privateapi;

import org.virion.jam.util.SimpleListener;

/**
 * Whether a named plugin (a dependency of another plugin) is currently loaded, and notice when that changes.
 */
public final class n {

    private n() {
    }

    /**
     * @param pluginName the name of the plugin, as returned by its getName()
     * @return whether that plugin is loaded
     */
    public static boolean a(String pluginName) {
        return FeatureFlags.isEnabled(pluginName);
    }

    /**
     * @param listener told each time the plugin named pluginName is loaded or unloaded
     */
    public static void a(String pluginName, SimpleListener listener) {
        FeatureFlags.addChangeListener(pluginName, listener);
    }
}
