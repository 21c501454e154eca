/*
 * Plugin entry point that exposes one ServerDatabaseConnectionService once initialize has run.
 * initialize makes sure the per-user plugin directory exists and builds the service over it.
 * Before that, getServices falls back to the superclass. getSetupScriptsDirectory resolves the
 * bundled setup-scripts resource relative to this class.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;

public final class ServerDatabasePlugin extends NordedexGeneiousPlugin {
    static final String SETUP_SCRIPTS_RESOURCE = "serverDatabaseSetupScripts";
    static final String CURRENT_VERSION = "7.1.0";
    static final String PREVIOUS_VERSION = "5.6.0";

    /**
     * Null until initialize runs; package-private, so other classes in this package can reach it.
     */
    ServerDatabaseConnectionService connectionService;

    @Override
    public String getName() {
        return "Shared Database Plugin";
    }

    @Override
    public String getDescription() {
        return "Lets " + ApplicationInfo.getApplicationName() + " store documents in a relational (SQL) database.";
    }

    @Override
    public String getVersion() {
        return "11.0.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.1105";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        // Until initialize has set the service, the superclass's answer is returned.
        if (connectionService != null) {
            return new GeneiousService[]{connectionService};
        } else {
            return super.getServices();
        }
    }



    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // mkdirs runs only when the directory is missing. If it cannot be created, initialize
        // throws IllegalArgumentException and no service is built.
        if (!pluginUserDirectory.exists() && !pluginUserDirectory.mkdirs()) {
            throw new IllegalArgumentException("Could not create user data directory for plugin at: " + pluginUserDirectory.getAbsolutePath());
        }
        connectionService = new ServerDatabaseConnectionService(pluginUserDirectory);
    }

    static File getSetupScriptsDirectory() {
        return FileUtilities.getResourceForClass(ServerDatabasePlugin.class, SETUP_SCRIPTS_RESOURCE);
    }
}
