/*
 * Plugs a local document store into the host application: getServices builds one writable
 * LocalDatabaseService plus the read-only service derived from it, both over the same location.
 * The location comes from, in order, the system property
 * com.nordedex.plugins.local.LocalDatabasePlugin.localDatabaseLocation, then the static override,
 * then the plugin directory recorded by initialize. That last fallback is read from a field, so
 * initialize must have run before getServices whenever neither the property nor the override is
 * set.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.common.VersionInfo;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.io.File;

public class LocalDatabasePlugin extends NordedexGeneiousPlugin {

    public static boolean enabled = false;

    private File localDirectory;

    @Override
    public String getName() {
        return "Local Documents";
    }

    @Override
    public String getDescription() {
        return "Provides the Local Documents";
    }

    @Override
    public String getVersion() {
        return VersionInfo.getVersion();
    }

    /**
     * The accepted API range is tied to the running host: the maximum is its major version and the
     * minimum its full version string.
     */
    @Override
    public int getMaximumApiVersion() {
        return Geneious.getMajorApiVersion();
    }

    @Override
    public String getMinimumApiVersion() {
        return Geneious.getApiVersion();
    }

    @Override
    public void initialize(File pluginDirectory, File storageDirectory) {
        this.localDirectory = pluginDirectory;
    }

    private static String locationOverride = null;

    public static void setLocationOverride(String location) {
        locationOverride = location;
    }

    @Override
    public GeneiousService[] getServices() {
        String location = System.getProperty("com.nordedex.plugins.local.LocalDatabasePlugin.localDatabaseLocation");
        if(location == null) {
            if(locationOverride != null) {
                location = locationOverride;

            }
            else {
                location = localDirectory.toString();
            }
        }

        LocalDatabaseService main = new LocalDatabaseService(location);
        LocalDatabaseService clipboardService = main.getReadOnlyService();
        return new GeneiousService[]{main, clipboardService};
    }

    /**
     * Builds a standalone service on any path, separate from the pair that getServices returns.
     */
    public static WritableDatabaseService createWritableService(String path) {
        return new LocalDatabaseService(path);
    }
}
