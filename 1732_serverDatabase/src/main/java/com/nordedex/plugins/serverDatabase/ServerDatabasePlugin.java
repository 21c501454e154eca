/*
 * Plugin descriptor that lets the product store documents in a SQL database. initialize creates
 * the plugin's user directory and the connection service, and getServices then exposes that
 * service. Until initialize has run, getServices defers to the superclass.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;
import java.util.Collections;
import java.util.List;

public final class ServerDatabasePlugin extends NordedexGeneiousPlugin {
    
    /**
     * getSetupScriptsResource resolves this name against this class's resources.
     */
    static final String setupScriptsResourceName = "serverDatabaseSetupScripts";
    static final String requiredServerVersion = "7.1.0";
    static final String recommendedServerVersion = "5.6.0";

    ServerDatabaseConnectionService connectionService;
    
    public String getName() {
        return "Shared Database Plugin";
    }

    public String getDescription() {
        return "Lets " + ProductInfo.getProductName() + " store documents in a relational (SQL) database.";
    }

    public String getVersion() {
        return "2027.0.2";
    }

    public String getMinimumApiVersion() {
        return "4.202702";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    /**
     * This plugin declares the "Local Documents" plugin as a dependency.
     */
    public List<String> getDependencies() {
        return Collections.singletonList("Local Documents");
    }

    @Override
    public GeneiousService[] getServices() {
        // connectionService stays null until initialize completes.
        if(connectionService != null) {
            return new GeneiousService[]{connectionService};
        } else {
            return super.getServices();
        }
    }

    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        if (!FileUtilities.exists(pluginUserDirectory)) {
            // If mkdirs fails, IllegalArgumentException is thrown before the service is created,
            // so connectionService stays null.
            if(!pluginUserDirectory.mkdirs()) {
                throw new IllegalArgumentException("Could not create user data directory for plugin at: " + pluginUserDirectory.getAbsolutePath());
            }
        }
        connectionService = new ServerDatabaseConnectionService(pluginUserDirectory);
    }

    static File getSetupScriptsResource() {
        return FileUtilities.getResourceForClass(ServerDatabasePlugin.class, ServerDatabasePlugin.setupScriptsResourceName);
    }
}
