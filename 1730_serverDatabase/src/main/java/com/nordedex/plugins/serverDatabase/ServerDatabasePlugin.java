/*
 * Registers the shared-database plugin with the host: its name, description, version bounds and
 * its dependency on Local Documents. The plugin exposes a single ServerDatabaseConnectionService.
 * That service exists only after initialize has run; before then, getServices falls back to the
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

    static final String SETUP_SCRIPTS_RESOURCE = "serverDatabaseSetupScripts";
    static final String VERSION_7_1_0 = "7.1.0";
    static final String VERSION_5_6_0 = "5.6.0";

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
        return "2026.1.1";
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.202611";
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
            return new GeneiousService[] {connectionService};
        }
        return super.getServices();
    }

    /**
     * Package-private and assigned only in initialize. A null value means the plugin has not been
     * initialized yet.
     */
    ServerDatabaseConnectionService connectionService;

    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        // Creates the user data directory if it is missing and throws when mkdirs fails. This
        // ensures the connection service is only ever built over a directory that exists.
        if(!FileUtilities.exists(pluginUserDirectory)) {
            boolean madeDir = pluginUserDirectory.mkdirs();
            if(!madeDir) {
                throw new IllegalArgumentException("Could not create user data directory for plugin at: " + pluginUserDirectory.getAbsolutePath());
            }
        }
        connectionService = new ServerDatabaseConnectionService(pluginUserDirectory);
    }

    static File getSetupScriptsDirectory() {
        // Resolves the bundled setup-scripts resource relative to this class, not the working
        // directory.
        return FileUtilities.getResourceForClass(ServerDatabasePlugin.class, SETUP_SCRIPTS_RESOURCE);
    }
}
