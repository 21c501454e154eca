/*
 * Plugin entry point for collaboration. getServices builds an AccountSetService over an
 * AccountStore that uses this package's user preferences node. initialize makes sure the settings
 * directory exists. It then starts a thread that waits for service initialization to complete
 * before initializing SharedFolderManager.
 */
package com.nordedex.plugins.p2p.global;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.plugins.p2p.global.sharedfolders.SharedFolderManager;

import java.io.File;
import java.util.prefs.Preferences;

public class CollaborationPlugin extends NordedexGeneiousPlugin {
    /**
     * Shared by every AccountStore this plugin creates; userNodeForPackage picks the node from the
     * package name.
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(CollaborationPlugin.class);

    @Override
    public String getDescription() {
        return "Allows you to share your documents with other " + Program.compactName() + " users, and to access their shared documents.";
    }

    @Override
    public void initialize(File applicationSettingsDirectory, File pluginFile) {
        super.initialize(applicationSettingsDirectory, pluginFile);
        // mkdir creates only the last directory level, and its result is ignored.
        if (!applicationSettingsDirectory.exists()) {
            //noinspection ResultOfMethodCallIgnored
            applicationSettingsDirectory.mkdir();
        }

        // The wait runs on its own thread so that initialize returns without waiting for the other
        // services.
        new Thread("Add collaboration capabilities to all local database services") {
            @Override
            public void run() {
                ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
                SharedFolderManager.getInstance().initialize();
            }
        }.start();
    }

    @Override
    public String getName() {
        return AccountSetService.NAME;
    }

    public String getVersion() {
        return "4.7.5";
    }

    @Override
    public int getMaximumApiVersion() {
        return 4;
    }

    @Override
    public String getMinimumApiVersion() {
        return "4.8";
    }

    /**
     * Each call builds a new service and store, but all of them share the static preferences node.
     */
    public GeneiousService[] getServices() {
        return new GeneiousService[]{new AccountSetService(new AccountStore(preferences))};
    }
}
