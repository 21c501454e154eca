/*
 * Plugin entry point that registers a SQL connection service with the host application. The
 * service is built in initialize from the per-user plugin directory and stored in a field, so
 * getServices exposes it only after initialize has completed. Setup scripts are looked up as a
 * resource directory next to this class.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unused")
public final class ServerDatabasePlugin extends NordedexGeneiousPlugin {
    static final String SETUP_SCRIPTS_DIRECTORY_NAME = "serverDatabaseSetupScripts";
    static final String VERSION_7_1_0 = "7.1.0";
    static final String VERSION_5_6_0 = "5.6.0";

    /**
     * Remains null until initialize succeeds.
     */
    ServerDatabaseConnectionService connectionService;

    public String getName() {
        return "Shared Database Plugin";
    }

    public String getDescription() {
        return "Lets " + com.nordedex.geneious.common.F.d() + " store documents in a relational (SQL) database.";
    }

    public String getVersion() {
        return "2025.2.2";
    }

    public String getMinimumApiVersion() {
        return "4.202522";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public List<String> getDependencies() {
        return Collections.singletonList("Local Documents");
    }

    @Override
    public GeneiousService[] getServices() {
        //noinspection ConstantConditions
        if(connectionService != null) {
            return new GeneiousService[]{connectionService};
        }
        return super.getServices();
    }

    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // The directory is created if absent. If creation fails, the exception leaves
        // connectionService null.
        if(!pluginUserDirectory.exists()) {
            if(!pluginUserDirectory.mkdirs()) {
                throw new IllegalArgumentException("Could not create user data directory for plugin at: "+pluginUserDirectory.getAbsolutePath());
            }
        }
        connectionService = new ServerDatabaseConnectionService(pluginUserDirectory);
    }
    /**
     * Resolves SETUP_SCRIPTS_DIRECTORY_NAME as a resource relative to this class.
     */
    static File getSetupScriptsDirectory() {
        return FileUtilities.getResourceForClass(ServerDatabasePlugin.class, SETUP_SCRIPTS_DIRECTORY_NAME);
    }
}
