/*
 * Registers a plugin whose only custom service is a connection service for storing documents in an
 * SQL database. initialize must run before getServices returns that service: it makes sure the
 * user data directory exists, creating it if needed, and then builds the service from that
 * directory. Until then, getServices returns whatever the superclass provides.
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
     * Resource name that getSetupScriptsDirectory resolves relative to this class.
     */
    final static String SETUP_SCRIPTS_RESOURCE = "serverDatabaseSetupScripts";
    
    static final String SERVER_VERSION_7_1_0 = "7.1.0";
    static final String SERVER_VERSION_5_6_0 = "5.6.0";
    /**
     * Null until initialize succeeds.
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
        return "2026.1.2";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202612";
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
        // Before initialize runs, or when it threw, the field is still null, so the superclass's
        // services are used instead.
        if (connectionService != null) {
            return new GeneiousService[]{connectionService};
        }
        return super.getServices();
    }

    /**
     * Initialises any resources that needed by particular database access services.
     *
     * @param pluginUserDataDirectory The directory for this plugin to store user specific resources
     * @param pluginDirectory         The directory the plugin is installed under
     */
    @Override
    public void initialize(File pluginUserDataDirectory, File pluginDirectory) {
        if (!FileUtilities.exists(pluginUserDataDirectory)) {
            // mkdirs also creates missing parent directories; if it fails, the exception leaves
            // connectionService null.
            if (!pluginUserDataDirectory.mkdirs()) {
                throw new IllegalArgumentException("Could not create user data directory for plugin at: " + pluginUserDataDirectory.getAbsolutePath());
            }
        }
        connectionService = new ServerDatabaseConnectionService(pluginUserDataDirectory);
    }

    static File getSetupScriptsDirectory() {
        // Looks up the scripts location through the class's resources rather than the plugin
        // directory passed to initialize.
        return FileUtilities.getResourceForClass(ServerDatabasePlugin.class, SETUP_SCRIPTS_RESOURCE);
    }

}
