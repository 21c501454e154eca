/*
 * Registers a plugin whose one service, a connection service, lets the application store documents
 * in a SQL database, and which needs the "Local Documents" plugin. initialize first makes sure the
 * user data directory exists, then builds the connection service over it. getServices only offers
 * that service once initialize has set it.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.util.Collections;
import java.util.List;

public final class ServerDatabasePlugin extends NordedexGeneiousPlugin {

    static final String SETUP_SCRIPTS_RESOURCE_NAME = "serverDatabaseSetupScripts";
    static final String VERSION_7_1_0 = "7.1.0";
    static final String VERSION_5_6_0 = "5.6.0";
    /**
     * Stays null until initialize succeeds; getServices checks it before offering the service.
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
        return "2026.1.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202614";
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
        // Ensure that the service is only added to the list of services if it has been initialized
        if(connectionService != null) {
            return new GeneiousService[]{connectionService};
        } else {
            // Before initialization, or if it failed, whatever the superclass supplies is returned
            // instead.
            return super.getServices();
        }
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        if (!FileUtilities.exists(pluginUserDirectory)) {
            // mkdirs also creates missing parent directories; if it returns false, initialization
            // stops with an exception and connectionService stays null.
            if (!pluginUserDirectory.mkdirs()) {
                throw new IllegalArgumentException("Could not create user data directory for plugin at: " + pluginUserDirectory.getAbsolutePath());
            }
        }
        // Built only after the directory is known to exist, since the service is given that
        // directory.
        this.connectionService = new ServerDatabaseConnectionService(pluginUserDirectory);
    }

    static File getSetupScriptsDirectory() {
        // The directory is located as a class resource named by SETUP_SCRIPTS_RESOURCE_NAME,
        // relative to this class.
        return FileUtilities.getResourceForClass(ServerDatabasePlugin.class, SETUP_SCRIPTS_RESOURCE_NAME);
    }
}
