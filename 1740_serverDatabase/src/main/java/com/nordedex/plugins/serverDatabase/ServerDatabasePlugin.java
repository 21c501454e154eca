/*
 * Registers a plugin that offers a server database connection service and depends on the "Local
 * Documents" plugin. initialize must run first: it makes sure the per-user data directory exists,
 * then builds the connection service around it. Until then, getServices falls back to the
 * superclass result.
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
     * Stays null until initialize succeeds; getServices checks it to choose what to report.
     */
    ServerDatabaseConnectionService connectionService;

    static final String SETUP_SCRIPTS_RESOURCE = "serverDatabaseSetupScripts";
    static final String VERSION_7_1_0 = "7.1.0";
    static final String VERSION_5_6_0 = "5.6.0";

    @Override
    public String getName() {
        return "Shared Database Plugin";
    }

    @Override
    public String getDescription() {
        return "Lets " + com.nordedex.geneious.common.F.d()+ " store documents in a relational (SQL) database.";
    }

    @Override
    public String getVersion() {
        return "2026.1.5";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202615";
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
        // Reached before initialize, or after it threw.
        if(connectionService != null) {
            return new GeneiousService[] { connectionService };
        }
        return super.getServices();
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        if(!FileUtilities.exists(pluginUserDirectory)) {
            // A false result from mkdirs means the directory could not be created. The throw
            // leaves connectionService null.
            if(!pluginUserDirectory.mkdirs()) {
                throw new IllegalArgumentException("Could not create user data directory for plugin at: "+pluginUserDirectory.getAbsolutePath());
            }
        }

        connectionService = new ServerDatabaseConnectionService(pluginUserDirectory);
    }

    /**
     * Looks up the setup scripts resource relative to this class.
     */
    static File getSetupScriptsDirectory() {
        return FileUtilities.getResourceForClass(ServerDatabasePlugin.class, SETUP_SCRIPTS_RESOURCE);
    }
}
