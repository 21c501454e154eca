/*
 * Registers a plugin that, once initialized with a usable user directory, offers one database
 * connection service built from this package's user preferences and that directory. Until then it
 * reports the parent class's services. It also resolves the bundled setup-scripts folder to a file
 * path.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.io.File;
import java.net.URL;
import java.util.prefs.Preferences;

public final class ServerDatabasePlugin extends NordedexGeneiousPlugin {

    /**
     * A per-user preferences node keyed on this class's package, handed to the connection service.
     */
    final Preferences preferences = Preferences.userNodeForPackage(getClass());
    ServerDatabaseConnectionService connectionService;

    @Override
    public String getName() {
        return "Server Database Plugin";
    }

    public String getDescription() {
        return "Lets " + com.nordedex.geneious.common.f.c() +  " store documents in a relational (SQL) database.";
    }

    public String getVersion() {
        return "5.5.7";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.57";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        // connectionService stays null until initialize runs, so earlier callers get the parent's
        // services.
        if(connectionService != null) {
            return new GeneiousService[]{connectionService};
        } else {
            return super.getServices();
        }
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // mkdirs is tried only when the directory is absent, and a failure stops initialization
        // before any service exists.
        if (!pluginUserDirectory.exists() && !pluginUserDirectory.mkdirs()) {
            throw new IllegalArgumentException("Could not create user data directory for plugin at: " + pluginUserDirectory.getAbsolutePath());
        }
        connectionService = new ServerDatabaseConnectionService(preferences, pluginUserDirectory);
    }

    /**
     * Locates the folder of database setup scripts bundled with the plugin.
     */
    static File getSetupScriptsFolder() {
        URL url = ServerDatabasePlugin.class.getResource("serverDatabaseSetupScripts");
        if(url == null) {
            throw new IllegalStateException("The folder serverDatabaseSetupScripts is missing from server database plugin folder.");
        }
        // Only "%20" is unescaped, so "/My%20Plugins/x" becomes "/My Plugins/x" while other
        // escapes remain.
        return new File(url.getFile().replace("%20", " "));
    }
}
