package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.io.File;
import java.net.URL;
import java.util.prefs.Preferences;

/**
 * Allows Geneious to be used from a relational (SQL) database as well as the normal document file system.
 */
public final class ServerDatabasePlugin extends NordedexGeneiousPlugin {

    /**
     * Settings are stored under a preferences node derived from this plugin's package.
     */
    final Preferences preferences = Preferences.userNodeForPackage(getClass());

    ServerDatabaseConnectionService connectionService;

    public String getName() {
        return "Server Database Plugin";
    }

    public String getDescription() {
        return "Lets " + Program.name() + " store documents in a relational (SQL) database.";
    }

    public String getVersion() {
        return "4.7.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.8";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * @return The connection service if it was created, otherwise the default services.
     */
    @Override
    public GeneiousService[] getServices() {
        // With no connection service created, the plugin falls back to the default services.
        if(connectionService != null) {
            return new GeneiousService[] {connectionService};
        }
        return super.getServices();
    }

    /**
     * Creates the connection service, unless the setup scripts folder is missing.
     */
    public void initialize(File dataFolder, File debugOutputFolder) {
        // mkdir's result is ignored; a folder that can't be created is not reported here.
        if(!dataFolder.exists()) {
            //noinspection ResultOfMethodCallIgnored
            dataFolder.mkdir();
        }
        File setupScriptsFolder;
        try {
            setupScriptsFolder = getSetupScriptsFolder();
        } catch (IllegalStateException e) {
            // A missing scripts folder leaves connectionService null, so no connection service is
            // offered.
            return;
        }
        connectionService = new ServerDatabaseConnectionService(preferences, dataFolder, setupScriptsFolder);
    }

    static File getSetupScriptsFolder() {
        URL setupScripts = ServerDatabasePlugin.class.getResource("serverDatabaseSetupScripts");
        if(setupScripts == null) {
            throw new IllegalStateException("The folder serverDatabaseSetupScripts is missing from server database plugin folder.");
        }
        // URL.getFile keeps escapes; only %20 is turned back into a space, so other escaped
        // characters stay encoded.
        return new File(setupScripts.getFile().replace("%20", " "));
    }

}
