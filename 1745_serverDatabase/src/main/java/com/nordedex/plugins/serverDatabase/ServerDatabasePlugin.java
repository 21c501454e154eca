/*
 * Provides an SQL-backed document store as a plugin service and locates its bundled setup scripts.
 * initialize must run first: it ensures the per-user data directory exists and builds the
 * connection service from it, which getServices then returns in place of the superclass's
 * services.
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
    static final String SETUP_SCRIPTS_RESOURCE = "serverDatabaseSetupScripts";
    static final String VERSION_7_1_0 = "7.1.0";
    static final String VERSION_5_6_0 = "5.6.0";
    /**
     * Null until initialize succeeds; getServices relies on that to choose its result.
     */
    ServerDatabaseConnectionService connectionService;

    @Override
    public String getName() {
        return "Shared Database Plugin";
    }

    @Override
    public String getDescription() {
        return "Lets " + com.nordedex.geneious.common.G.d() + " store documents in a relational (SQL) database.";
    }

    @Override
    public String getVersion() {
        return "2020.0.4";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202004";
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
        // Before initialize, or after it threw, this falls through to the superclass's services.
        if (connectionService != null) {
            return new GeneiousService[]{connectionService};
        }
        return super.getServices();
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // mkdirs runs only when the directory is missing; if it fails, initialization aborts and
        // connectionService stays null.
        if (!pluginUserDirectory.exists() && !pluginUserDirectory.mkdirs()) {
            throw new IllegalArgumentException("Could not create user data directory for plugin at: " + pluginUserDirectory.getAbsolutePath());
        }
        connectionService = new ServerDatabaseConnectionService(pluginUserDirectory);
    }

    static File getSetupScriptsDirectory() {
        return FileUtilities.getResourceForClass(ServerDatabasePlugin.class, SETUP_SCRIPTS_RESOURCE);
    }
}
