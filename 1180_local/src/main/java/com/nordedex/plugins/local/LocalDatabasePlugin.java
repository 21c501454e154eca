/*
 * Plugin entry point that records the data directory given to initialize; getServices builds a
 * LocalDatabaseService at a chosen location, together with that service's search-results service.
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

    public void initialize(File dataDir, File pluginDir) {
        dataDirectory = dataDir;
    }


    private static String customLocation = null;

    public GeneiousService[] getServices() {
        // Location precedence: the system property wins, then customLocation, then the data
        // directory. The last choice needs initialize to have run first, since dataDirectory is
        // set only there; with the property unset and customLocation null, the directory passed to
        // initialize becomes the location.
        String reallyIsSet = System.getProperty("com.nordedex.plugins.local.LocalDatabasePlugin.localDatabaseLocation");
        String location;
        if (reallyIsSet != null)
            location = reallyIsSet;
        else if (customLocation != null)
            location = customLocation;
        else           location = dataDirectory.toString();

        // Each call builds a new service pair instead of reusing an earlier one.
        LocalDatabaseService service = new LocalDatabaseService(location);
        LocalDatabaseService searchDatabaseService = service.getSearchResultsService();
        return new GeneiousService[]{service, searchDatabaseService};
    }
}
