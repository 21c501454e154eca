/*
 * Registers a plugin that supplies the local document database services: initialize records the
 * plugin's user directory, and getServices chooses a storage path and returns a database service
 * at that path together with that service's search-results service. A static setter and a system
 * property can redirect the path before getServices runs, and createDatabaseService builds a
 * standalone writable service for any directory.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.io.File;

/**
 * The plugin for the 'Local Documents' DatabaseService.
 */
public class LocalDatabasePlugin extends NordedexGeneiousPlugin {

    public static Boolean enabled = null;
    private File userDirectory;

    public String getName() {
        return "Local Documents";
    }

    public String getDescription() {
        return "Provides the Local Documents";
    }

    public String getVersion() {
        return ApplicationInfo.getVersion();
    }

    public int getMaximumApiVersion() {
        return Geneious.getMajorApiVersion();
    }

    public String getMinimumApiVersion() {
        return Geneious.getApiVersion();
    }

    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        userDirectory = pluginUserDirectory;
    }

    /**
     * Set through the static setter and consulted by getServices only when the system property is
     * absent.
     */
    private static String databaseLocationOverride = null;

    public static void setDatabaseLocationOverride(String databaseLocationOverride) {
        LocalDatabasePlugin.databaseLocationOverride = databaseLocationOverride;
    }

    public GeneiousService[] getServices() {
        String databasePath;
        // Precedence is the system property first, then the static override, then the directory
        // passed to initialize, so with neither override set initialize must have run before this
        // call.
        String databaseLocationPropertyOverride = System.getProperty("com.nordedex.plugins.local.LocalDatabasePlugin.localDatabaseLocation");
        if(databaseLocationPropertyOverride != null) {
            databasePath = databaseLocationPropertyOverride;
        }
        else if(databaseLocationOverride != null) {
            databasePath = databaseLocationOverride;
        }
        else {
            databasePath = userDirectory.toString();
        }
        LocalDatabaseService service = new LocalDatabaseService(databasePath);
        LocalDatabaseService searchResultsService = service.getSearchResultsService();
        return new GeneiousService[] {
                service, searchResultsService
        };
    }

    public static WritableDatabaseService createDatabaseService(String databaseDirectory) {
        return new LocalDatabaseService(databaseDirectory);
    }
}
