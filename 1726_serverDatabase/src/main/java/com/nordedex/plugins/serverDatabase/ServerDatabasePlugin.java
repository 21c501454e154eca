/*
 * Plugin entry point that, once initialize has run, exposes a single
 * ServerDatabaseConnectionService backed by a per-user data directory, and declares a dependency
 * on the Local Documents plugin.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.util.Collections;
import java.util.List;

public final class ServerDatabasePlugin extends NordedexGeneiousPlugin {
    static final String setupScriptsResource = "serverDatabaseSetupScripts";
    static final String minimumHostVersion = "7.1.0";
    static final String minimumCompatibleVersion = "5.6.0";
    /**
     * Stays null until initialize runs; until then getServices falls back to the superclass.
     */
    ServerDatabaseConnectionService connectionService;

    public String getName() {
        return "Shared Database Plugin";
    }

    public String getDescription() {
        return "Lets " + ProductInfo.getProductName() + " store documents in a relational (SQL) database.";
    }

    public String getVersion() {
        return "2025.0.3";
    }

    public String getMinimumApiVersion() {
        return "4.202503";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public List<String> getDependencies() {
        return Collections.singletonList("Local Documents");
    }

    @Override
    public GeneiousService[] getServices() {
        return connectionService != null ? new GeneiousService[]{connectionService} : super.getServices();
    }

    /**
     * Creates the user directory, with any missing parents, if it is absent; if creation fails it
     * throws IllegalArgumentException and no service is created.
     */
    public void initialize(File userDirectory, File applicationDirectory) {
        if(!userDirectory.exists()) {
            if(!userDirectory.mkdirs()) {
                throw new IllegalArgumentException("Could not create user data directory for plugin at: " + userDirectory.getAbsolutePath());
            }
        }
        connectionService = new ServerDatabaseConnectionService(userDirectory);
    }

    /**
     * Resolves the setup-scripts resource relative to this class through FileUtilities.
     */
    static File getSetupScriptsDirectory() {
        return FileUtilities.getResourceForClass(ServerDatabasePlugin.class, setupScriptsResource);
    }
}
