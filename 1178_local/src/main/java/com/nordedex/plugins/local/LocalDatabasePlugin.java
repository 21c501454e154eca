/*
 * Plugin that provides Local Documents. At startup it checks hard links in its user directory, and
 * it later builds a local database service plus a wrapper around it.
 */
package com.nordedex.plugins.local;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.databaseservice.WritableDatabaseService;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;

import java.io.File;

public class LocalDatabasePlugin extends NordedexGeneiousPlugin {

    @SuppressWarnings("UnusedDeclaration")
    public static Boolean hardLinkOverride = null;

    private File userDirectory;
    private HardLinkChecker hardLinkChecker;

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
        return com.nordedex.geneious.common.ApplicationInfo.getVersion();
    }

    @Override
    public int getMaximumApiVersion() {
        return Geneious.getMajorApiVersion();
    }

    @Override
    public String getMinimumApiVersion() {
        return Geneious.getApiVersion();
    }

    @Override
    public void initialize(File pluginUserDirectory, File pluginDirectory) {
        this.userDirectory = pluginUserDirectory;
        // getServices reads this checker and the user directory, so initialize has to run first.
        hardLinkChecker = new HardLinkChecker(pluginUserDirectory);
    }

    private static String defaultLocation = null;

    /**
     * Sets the location for the Local Documents database plugin to use
     *
     * @param location The location of the directory to use
     */
    public static void setDefaultLocation(String location) {
        defaultLocation = location;
    }

    public GeneiousService[] getServices() {
        // A file-system failure from the checker stops the service from being created at all.
        if(hardLinkChecker.getFailureMessage() != null) {
            throw new RuntimeException(hardLinkChecker.getFailureMessage());
        }
        String localDatabaseLocation = System.getProperty("com.nordedex.plugins.local.LocalDatabasePlugin.localDatabaseLocation");
        // Location order: the system property wins, then any location passed to
        // setDefaultLocation, then the plugin user directory.
        String location = localDatabaseLocation != null ? localDatabaseLocation : defaultLocation != null ? defaultLocation : userDirectory.toString();
        LocalDatabaseService inner = new LocalDatabaseService(location, hardLinkChecker.isHardLinksEnabled());
        // Both the inner service and its wrapper are returned, inner first.
        LocalDatabaseService outer = inner.createWrapperService();
        return new GeneiousService[] {inner, outer};
    }

    /**
     * Builds a service for an explicit path without using the hard-link checker, through the
     * one-argument constructor.
     */
    public static WritableDatabaseService createDatabaseService(String path) {
        return new LocalDatabaseService(path);
    }
}
