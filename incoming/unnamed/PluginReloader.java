package unnamed;

import com.nordedex.iseek.plugin.PluginManager;

/**
 * Brings the running plugins in line with the installed ones after plugins were installed or removed.
 */
public class PluginReloader {

    private PluginReloader() {
    }

    public static void reloadPlugins() {
        PluginManager.startPlugins();
    }
}
