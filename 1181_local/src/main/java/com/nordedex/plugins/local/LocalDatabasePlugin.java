/*
 * Registers the local document database with the host. initialize records the data directory, and
 * getServices picks the database location and returns a main LocalDatabaseService together with
 * the additional service it creates.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.io.File;

public class LocalDatabasePlugin extends NordedexGeneiousPlugin {
    public static boolean enabled = false;

    private File dataDirectory;

    public String getName() {
        return "Local Documents";
    }

    public String getDescription() {
        return "Provides the Local Documents";
    }

    public String getVersion() {
        return Program.version();
    }

    public int getMaximumApiVersion() {
        return Geneious.getMajorApiVersion();
    }

    public String getMinimumApiVersion() {
        return Geneious.getApiVersion();
    }

    public void initialize(File dataDirectory, File pluginFile) {
        this.dataDirectory = dataDirectory;
    }

    private static String overrideLocation=null;
    
    public GeneiousService[] getServices() {
        // The system property wins, then overrideLocation, and only then the directory from
        // initialize, which must have been set by then.
        String customLocation = System.getProperty("com.nordedex.plugins.local.LocalDatabasePlugin.localDatabaseLocation");
        String dataDirString = null;
        if (customLocation != null) {
            dataDirString = customLocation;
        }else if(overrideLocation!=null)
            dataDirString = overrideLocation;
        else {
            dataDirString = dataDirectory.toString();
        }

        LocalDatabaseService service = new LocalDatabaseService(dataDirString);
        // The main service comes first in the returned array, followed by the one it created.
        LocalDatabaseService store =service.createAdditionalService();
        return new GeneiousService[]{service, store};
    }
}
