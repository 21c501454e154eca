/*
 * Plugin entry point that supplies one AccountSetService backed by an AccountStore on this
 * package's user preferences node and, once all services have initialized, adds collaboration
 * capabilities to the local database services from a background thread.
 */
package com.nordedex.plugins.p2p.global;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.plugins.p2p.global.sharedfolders.e;

import java.io.File;
import java.util.prefs.Preferences;

public class CollaborationPlugin extends NordedexGeneiousPlugin
{

    /**
     * A single per-user preferences node for the package, handed to every AccountStore that
     * getServices creates.
     */
    private static final Preferences PREFERENCES = Preferences.userNodeForPackage(CollaborationPlugin.class);

    public String getDescription()
    {
        return "Allows you to share your documents with other " + com.nordedex.geneious.common.f.h() + " users, and to access their shared documents.";
    }

    public void initialize(File dataHome, File pluginHome) {
        super.initialize(dataHome, pluginHome);

        if (!dataHome.exists()) {
            dataHome.mkdir();
        }

        /* wait until service initialization is complete, then add collaboration capabilities to the local database services. */
        new Thread("Add collaboration capabilities to all local database services") {
            public void run()
            {
                // Only this background thread waits, so initialize returns at once while the
                // capabilities are added after service startup.
                ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
                e.getInstance().addCapabilities();
            }
        }.start();
    }

    public String getName()
    {
        return AccountSetService.NAME;
    }

    public String getVersion()
    {
        return "5.4.6";
    }

    public int getMaximumApiVersion(){
        return 4;
    }

    public String getMinimumApiVersion(){
        return "4.46";
    }

    /**
     * Each call builds a new service and store, but every store is given the same PREFERENCES
     * node.
     */
    public GeneiousService[] getServices() {
        return new GeneiousService[] {new AccountSetService(new AccountStore(PREFERENCES))};
    }
}
