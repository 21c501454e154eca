/*
 * Declares a plugin whose only service is a database connection service created in initialize,
 * which must run before getServices can return it. Initialization makes sure the per-user data
 * directory exists, creating it when it is missing, and throws IllegalArgumentException if it
 * cannot be made.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.util.Collections;
import java.util.List;

public final class ServerDatabasePlugin extends NordedexGeneiousPlugin {

    static final String SETUP_SCRIPTS_NAME = "serverDatabaseSetupScripts";
    static final String VERSION_7_1_0 = "7.1.0";
    static final String VERSION_5_6_0 = "5.6.0";

    /**
     * Null until initialize runs; getServices checks it to choose its result.
     */
    ServerDatabaseConnectionService connectionService;

    public String getName() {
        return "Shared Database Plugin";
    }

    public String getDescription() {
        return "Lets " + com.nordedex.geneious.common.F.d() + " store documents in a relational (SQL) database.";
    }

    public String getVersion() {
        return "2027.0.1";
    }

    public String getMinimumApiVersion() {
        return "4.202701";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public List<String> getDependencies() {
        return Collections.singletonList("Local Documents");
    }

    @Override
    public GeneiousService[] getServices() {
        // Before initialize, falls back to the inherited result rather than returning an array
        // holding null.
        if (connectionService != null) {
            return new GeneiousService[]{connectionService};
        }
        return super.getServices();
    }

    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // mkdirs is only called when the directory is missing, because mkdirs also returns false
        // for a directory that already exists.
        if (!FileUtilities.exists(pluginUserDirectory)) {
            if (!pluginUserDirectory.mkdirs()) {
                throw new IllegalArgumentException("Could not create user data directory for plugin at: " + pluginUserDirectory.getAbsolutePath());
            }
        }
        connectionService = new ServerDatabaseConnectionService(pluginUserDirectory);
    }

    static File getSetupScriptsDirectory() {
        // Resolves SETUP_SCRIPTS_NAME as a resource relative to this class.
        return FileUtilities.getResourceForClass(ServerDatabasePlugin.class, SETUP_SCRIPTS_NAME);
    }
}
