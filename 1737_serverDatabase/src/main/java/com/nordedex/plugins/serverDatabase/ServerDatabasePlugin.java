/*
 * Registers a plugin that lets documents be stored in a relational database, declaring a
 * dependency on Local Documents and an API version range. The host is expected to call initialize
 * first: it ensures the per-user data directory exists and builds the single connection service,
 * which getServices then exposes.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Entry point for the shared server database plugin
 * 
 */
public final class ServerDatabasePlugin extends NordedexGeneiousPlugin {

    static final String SETUP_SCRIPTS_RESOURCE = "serverDatabaseSetupScripts";
    static final String VERSION_7_1_0 = "7.1.0";
    static final String VERSION_5_6_0 = "5.6.0";

    /**
     * Stays null until initialize succeeds, and getServices depends on that.
     */
    ServerDatabaseConnectionService connectionService;

    public String getName() {
        return "Shared Database Plugin";
    }

    public String getDescription() {
        return "Lets " + com.nordedex.geneious.common.F.d() + " store documents in a relational (SQL) database.";
    }

    public String getVersion(){
        return "2026.0.1";
    }

    public String getMinimumApiVersion() {
        return "4.202601";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public List<String> getDependencies(){
        // Local Documents must be loaded before this plugin
        return Collections.singletonList("Local Documents");
    }

    @Override
    public GeneiousService[] getServices() {
        // Before initialize has run, or if it threw, the superclass's default services are
        // returned instead.
        if(connectionService != null) {
            return new GeneiousService[] {connectionService};
        }
        return super.getServices();
    }

    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // The directory is created only when missing. A failed mkdirs throws before the service is
        // built, so connectionService stays null.
        if(!FileUtilities.exists(pluginUserDirectory) && !pluginUserDirectory.mkdirs()) {
            throw new IllegalArgumentException("Could not create user data directory for plugin at: " + pluginUserDirectory.getAbsolutePath());
        }
        connectionService = new ServerDatabaseConnectionService(pluginUserDirectory);
    }

    static File getSetupScriptsDirectory() {
        // The resource name is resolved relative to this class's own location.
        return FileUtilities.getResourceForClass(ServerDatabasePlugin.class, SETUP_SCRIPTS_RESOURCE);
    }

}
