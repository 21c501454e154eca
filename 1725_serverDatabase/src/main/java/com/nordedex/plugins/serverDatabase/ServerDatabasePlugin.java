/*
 * Plugin entry point that reports its name, description, version and supported API range, and
 * creates one ServerDatabaseConnectionService when initialized. getServices exposes that service
 * only once initialize has run, so earlier calls fall back to the parent's services.
 * getSetupScriptsDirectory locates the bundled setup scripts resource for other classes in the
 * package.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.utilities.FileUtilities;

import java.io.File;

public final class ServerDatabasePlugin extends NordedexGeneiousPlugin {
    final static String setupScriptsResource = "serverDatabaseSetupScripts";
    static final String featureVersion = "7.1.0";
    static final String legacyVersion = "5.6.0";

    ServerDatabaseConnectionService service;

    
    public String getName() {
        return "Shared Database Plugin";
    }

    
    public String getDescription() {
        return "Lets " + com.nordedex.geneious.common.f.c() + " store documents in a relational (SQL) database.";
    }

    
    public String getVersion() {
        return "8.0.5";
    }

    
    public String getMinimumApiVersion() {
        return "4.805";
    }


    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public GeneiousService[] getServices() {
        if(service != null) {
            return new GeneiousService[]{service};
        }
        return super.getServices();
    }

    @Override
    public void initialize(File file, File file1) {
        // This directory is handed to the connection service; when it is missing and cannot be
        // created, initialization fails with IllegalArgumentException and service stays null.
        if(!file.exists() && !file.mkdirs()) {
            throw new IllegalArgumentException("Could not create user data directory for plugin at: " + file.getAbsolutePath());
        }
        service = new ServerDatabaseConnectionService(file);
    }

    static File getSetupScriptsDirectory() {
        return FileUtilities.getResourceForClass(ServerDatabasePlugin.class, setupScriptsResource);
    }

}
