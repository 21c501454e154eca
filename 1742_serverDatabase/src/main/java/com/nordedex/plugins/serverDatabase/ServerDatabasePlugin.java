/*
 * Registers a single database connection service with the host application. The service is built
 * in initialize from the plugin's user data directory, and getServices hands it out afterwards.
 * Calls to getServices made before initialize fall back to the superclass's services.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.util.Collections;
import java.util.List;

public final class ServerDatabasePlugin extends NordedexGeneiousPlugin {

    static final String SETUP_SCRIPTS_RESOURCE = "serverDatabaseSetupScripts";
    static final String VERSION_7_1_0 = "7.1.0";
    static final String VERSION_5_6_0 = "5.6.0";

    /**
     * Stays null until initialize succeeds, and getServices checks it for that reason.
     */
    ServerDatabaseConnectionService connectionService;

    @Override
    public String getName() {
        return "Shared Database Plugin";
    }

    @Override
    public String getDescription() {
        return "Lets " + com.nordedex.geneious.common.F.d() + " store documents in a relational (SQL) database.";
    }

    @Override
    public String getVersion() {
        return "2025.1.3";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202513";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public List<String> getDependencies() {
        return Collections.singletonList("Local Documents");
    }

    @Override
    public GeneiousService[] getServices() {
        if(connectionService != null) {
            return new GeneiousService[]{connectionService};
        }
        return super.getServices();
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // The directory is created only when it is missing. If creation fails, the method throws
        // and the connection service is never built.
        if (!pluginUserDirectory.exists() && !pluginUserDirectory.mkdirs()) {
            throw new IllegalArgumentException("Could not create user data directory for plugin at: " + pluginUserDirectory.getAbsolutePath());
        }
        connectionService = new ServerDatabaseConnectionService(pluginUserDirectory);
    }

    /**
     * Looks up the setup scripts resource relative to this class rather than to a fixed path.
     */
    static File getSetupScriptsDirectory() {
        return FileUtilities.getResourceForClass(ServerDatabasePlugin.class, SETUP_SCRIPTS_RESOURCE);
    }
}
