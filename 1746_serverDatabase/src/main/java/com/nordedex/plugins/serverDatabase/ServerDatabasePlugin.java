/*
 * Plugin entry point that turns a user data directory into a connection service and offers it as
 * the plugin's only service once initialize has run; before that, getServices returns whatever the
 * superclass supplies. It also resolves the bundled setup scripts directory for other classes in
 * the package.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;

public final class ServerDatabasePlugin extends NordedexGeneiousPlugin {
    static final String SETUP_SCRIPTS_RESOURCE_NAME = "serverDatabaseSetupScripts";
    static final String VERSION_7_1_0 = "7.1.0";
    static final String VERSION_5_6_0 = "5.6.0";

    /**
     * Stays null until initialize succeeds, so getServices must check it before use.
     */
    ServerDatabaseConnectionService connectionService;

    public String getName() {
        return "Shared Database Plugin";
    }

    public String getDescription() {
        return "Lets " + com.nordedex.geneious.common.F.c() + " store documents in a relational (SQL) database.";
    }

    public String getVersion() {
        return "11.1.2";
    }

    public String getMinimumApiVersion() {
        return "4.1112";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        // A null service means initialize has not run or threw, so the superclass result is used
        // instead.
        if(connectionService != null) {
            return new GeneiousService[] {connectionService};
        }
        return super.getServices();
    }

    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // If mkdirs fails, the exception stops initialization before the service is created,
        // leaving connectionService null.
        if(!pluginUserDirectory.exists()) {
            if(!pluginUserDirectory.mkdirs()) {
                throw new IllegalArgumentException("Could not create user data directory for plugin at: " + pluginUserDirectory.getAbsolutePath());
            }
        }
        connectionService = new ServerDatabaseConnectionService(pluginUserDirectory);
    }

    /**
     * Looks up the resource named by SETUP_SCRIPTS_RESOURCE_NAME relative to this class.
     */
    static File getSetupScriptsDirectory() {
        return FileUtilities.getResourceForClass(ServerDatabasePlugin.class, ServerDatabasePlugin.SETUP_SCRIPTS_RESOURCE_NAME);
    }
}
