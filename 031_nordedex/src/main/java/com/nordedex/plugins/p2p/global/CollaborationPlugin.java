/*
 * Serves as the plugin entry point and supplies a single AccountSetService backed by this
 * package's user preferences node. initialize makes sure the settings directory exists. It then
 * starts a background thread that waits for every service to finish initializing before calling
 * e.a().a_2().
 */
package com.nordedex.plugins.p2p.global;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.plugins.p2p.global.sharedfolders.e;

import java.io.File;
import java.util.prefs.Preferences;

public class CollaborationPlugin extends NordedexGeneiousPlugin {
    /**
     * Static, so every plugin instance and every service created by getServices share this node.
     */
    private static final Preferences preferences = Preferences.userNodeForPackage(CollaborationPlugin.class);
    public String getDescription() {
        return "Allows you to share your documents with other " + com.nordedex.geneious.common.f.h() + " users, " +
                "and to access their shared documents.";
    }

    @Override
    public void initialize(File applicationSettingsDirectory, File pluginDirectory) {
        super.initialize(applicationSettingsDirectory, pluginDirectory);
        // mkdir creates only the last directory level, and its result is ignored.
        if(!applicationSettingsDirectory.exists()) applicationSettingsDirectory.mkdir();

        //Must initialize this manager in a separate thread as it waits for services to be initialized
        new Thread("Add collaboration capabilities to all local database services") {
            public void run() {
                // Because this wait runs off the caller's thread, initialize returns without
                // blocking.
                ServiceUtilities.waitForGeneiousServiceInitializationToComplete();

                e.a().a_2();
            }
        }.start();
    }

    public String getName() {
        return AccountSetService.name;
    }

    public String getVersion() {
        return "5.6.2";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.62";
    }

    public GeneiousService[] getServices() {
        GeneiousService[] services = new GeneiousService[1];
        // Each call creates a new service wrapping a new store on the shared preferences.
        services[0] = new AccountSetService(new b(preferences));
        return services;
    }
}
