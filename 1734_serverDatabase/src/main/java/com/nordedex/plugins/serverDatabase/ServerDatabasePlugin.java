/*
 * Registers the shared SQL database plugin with the host: it reports the name, description and
 * version details, and after initialize it exposes one connection service. The setup scripts
 * directory is resolved as a resource next to this class.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ProductNames;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;

public final class ServerDatabasePlugin extends NordedexGeneiousPlugin {

    static final String SETUP_SCRIPTS_DIR = "serverDatabaseSetupScripts";

    static final String MINIMUM_API_VERSION_TAG = "7.1.0";

    static final String MAXIMUM_API_VERSION_TAG = "5.6.0";

    ServerDatabaseConnectionService connectionService;

    public String getName() {
        return "Shared Database Plugin";
    }

    public String getDescription() {
        return "Lets " + ProductNames.getProductName() + " store documents in a relational (SQL) database.";
    }

    public String getVersion() {
        return "11.1.5";
    }

    public String getMinimumApiVersion() {
        return "4.1115";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public GeneiousService[] getServices() {
        // Until initialize has run there is no connection service, so the superclass's services
        // are returned instead.
        return connectionService != null ? new GeneiousService[]{connectionService} : super.getServices();
    }



    /**
     * Creates the user data directory when it is absent and throws IllegalArgumentException if
     * that fails. The connection service is only created once the directory exists.
     */
    public void initialize(File pluginUserDirectory, File pluginArchiveDirectory) {
        if(!pluginUserDirectory.exists()) {
            if(!pluginUserDirectory.mkdirs()) {
                throw new IllegalArgumentException("Could not create user data directory for plugin at: "+ pluginUserDirectory.getAbsolutePath());
            }
        }
        connectionService = new ServerDatabaseConnectionService(pluginUserDirectory);

    }
    /**
     * Looks the scripts directory up as a resource relative to this class, using the
     * SETUP_SCRIPTS_DIR name.
     */
    static File getSetupScriptsDirectory() {
        return FileUtilities.getResourceForClass(ServerDatabasePlugin.class, SETUP_SCRIPTS_DIR);
    }
}
