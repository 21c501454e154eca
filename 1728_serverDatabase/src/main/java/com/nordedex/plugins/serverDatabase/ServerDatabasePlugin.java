/*
 * Registers the shared SQL database plugin with the host application, reporting its name, version,
 * supported API range and dependency on the local documents plugin. The connection service is
 * built in initialize, after the user data directory is ensured to exist, and getServices exposes
 * it only once that has happened.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Plugin for connecting to a relational database to store Geneious documents in.
 */
public final class ServerDatabasePlugin extends NordedexGeneiousPlugin  {

    /**
     * Resource name that getSetupScriptsDirectory resolves relative to this class.
     */
    static final String SETUP_SCRIPTS_RESOURCE = "serverDatabaseSetupScripts";

    static final String MIN_SUPPORTED_VERSION = "7.1.0";
    static final String PREVIOUS_MIN_VERSION = "5.6.0";
    /**
     * Null until initialize runs; while it is null, getServices falls back to the superclass
     * result.
     */
    ServerDatabaseConnectionService connectionService;

    public String getName() {
        return "Shared Database Plugin";
    }

    public String getDescription() {
        return "Lets " + ProductInfo.getProductName() + " store documents in a relational (SQL) database.";
    }

    public String getVersion() {
        return "2026.1.3";
    }

    public String getMinimumApiVersion() {
        return "4.202613";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public List<String> getDependencies() {
        return Collections.singletonList("Local Documents");
    }

    public GeneiousService[] getServices() {
        if(connectionService != null) {
            return new GeneiousService[]{connectionService};
        }
        return super.getServices();
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // A missing directory is created along with its parents; if that fails an exception is
        // thrown, so no connection service is built on an absent directory.
        if(!FileUtilities.exists(pluginUserDirectory)) {
            if(!pluginUserDirectory.mkdirs()) {
                throw new IllegalArgumentException("Could not create user data directory for plugin at: "+pluginUserDirectory.getAbsolutePath());
            }
        }
        connectionService = new ServerDatabaseConnectionService(pluginUserDirectory);
    }

    static File getSetupScriptsDirectory() {
        return FileUtilities.getResourceForClass(ServerDatabasePlugin.class, SETUP_SCRIPTS_RESOURCE);
    }
    
}
