package com.nordedex.iseek.plugin;

import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;

/**
 * Brings all plugins up at startup and back up after they were shut down, through the
 * {@link PluginManager}.
 */
public class IseekPluginState {
    private IseekPluginState() {
    }

    /**
     * Registers the built-in plugins and the wrapper plugins. Must run on the event thread.
     */
    public static void loadPlugins() {
        PluginManager.installBuiltInPlugins();
    }

    /**
     * Loads the installed plugins and activates every enabled plugin. Must run on the event
     * thread.
     */
    public static void initializePlugins() {
        PluginManager.initializePlugins();
    }

    /**
     * Activates again the enabled plugins that were shut down; may be called from any thread and
     * returns once they are started.
     */
    public static void restartPlugins() {
        ThreadUtilities.invokeNowOrWait(new Runnable() {
            public void run() {
                PluginManager.startPlugins();
            }
        });
    }
}
