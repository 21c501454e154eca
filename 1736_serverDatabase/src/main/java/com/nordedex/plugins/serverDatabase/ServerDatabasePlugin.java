/*
 * Registers a plugin that lets the application store documents in an SQL database through one
 * connection service. `initialize` creates that service from the plugin's user directory, and
 * `getServices` only offers it once `initialize` has run. Setup scripts are found as a resource
 * beside this class.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.util.Collections;
import java.util.List;

public final class ServerDatabasePlugin extends NordedexGeneiousPlugin {
    
    
    /**
     * Name of the resource folder holding setup scripts, resolved relative to this class by
     * `getSetupScriptsDirectory`.
     */
    static final String SETUP_SCRIPTS_RESOURCE = "serverDatabaseSetupScripts";
    static final String VERSION_7_1_0 = "7.1.0";
    static final String VERSION_5_6_0 = "5.6.0";
    /**
     * Null until `initialize` runs; `getServices` checks it to decide what to return.
     */
    ServerDatabaseConnectionService databaseConnectionService;

    public String getName() {
        return "Shared Database Plugin";
    }

    public String getDescription() {
        return "Lets " + com.nordedex.geneious.common.H.d() + " store documents in a relational (SQL) database.";
    }

    public String getVersion() {
        return "2021.0.1";
    }

    public String getMinimumApiVersion() {
        return "4.202101";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public List<String> getDependencies() {
        return Collections.singletonList("Local Documents");
    }

    @Override
    public GeneiousService[] getServices() {
        // Before `initialize`, the superclass's services are returned rather than an array holding
        // null.
        if(databaseConnectionService != null) {
            return new GeneiousService[] {databaseConnectionService};
        }
        return super.getServices();
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // `mkdirs` is only tried when the directory is missing. If creation fails, the exception
        // leaves the service unset.
        if(!pluginUserDirectory.exists() && !pluginUserDirectory.mkdirs()) {
            throw new IllegalArgumentException("Could not create user data directory for plugin at: " + pluginUserDirectory.getAbsolutePath());
        }

        databaseConnectionService = new ServerDatabaseConnectionService(pluginUserDirectory);
    }

    static File getSetupScriptsDirectory() {
        return FileUtilities.getResourceForClass(ServerDatabasePlugin.class, SETUP_SCRIPTS_RESOURCE);
    }
}
