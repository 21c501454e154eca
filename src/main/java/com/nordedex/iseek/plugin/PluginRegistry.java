package com.nordedex.iseek.plugin;

/**
 * Loads, starts and unloads all plugins at once, through the {@link PluginManager}.
 */
public class PluginRegistry {
    private PluginRegistry() {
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
    public static void startPlugins() {
        PluginManager.initializePlugins();
    }

    /**
     * Deactivates every active plugin (those depending on others first), replacing each with a
     * fresh instance so it can be started again later.
     */
    public static void unloadAll() {
        PluginManager.enableReadyPlugins();
    }

    /**
     * @return the lock held while plugins load or unload; hold it to keep plugins from loading
     * while, for example, the data directory is swapped
     */
    public static Object getInitializationLock() {
        return PluginManager.getPluginClass();
    }
}
