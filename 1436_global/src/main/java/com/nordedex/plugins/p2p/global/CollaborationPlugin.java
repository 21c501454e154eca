package com.nordedex.plugins.p2p.global;

import com.nordedex.geneious.plugins.NordedexGeneiousPlugin;
import com.nordedex.geneious.publicapi.plugin.GeneiousService;
import com.nordedex.geneious.publicapi.plugin.ServiceUtilities;
import com.nordedex.plugins.p2p.global.sharedfolders.SharedFolderManager;

import java.io.File;
import java.util.prefs.Preferences;

public class CollaborationPlugin extends NordedexGeneiousPlugin {

    /**
     * One preferences node per package, shared by every AccountSetService this plugin creates.
     */
    private static final Preferences PREFERENCES = Preferences.userNodeForPackage(CollaborationPlugin.class);

    public String getDescription() {
        return "Allows you to share your documents with other " + com.nordedex.geneious.common.ProductInfo.getProductName() + " users, and to access their shared documents.";
    }
    
    /**
     * Creates the plugin's data directory if needed and, once Geneious services have finished initializing,
     * adds collaboration capabilities to all local database services.
     * @param applicationDataDirectory The plugin's data directory.
     * @param secondDirectory The second directory passed on to the superclass.
     */
    @Override
    public void initialize(final File applicationDataDirectory, File secondDirectory) {
        super.initialize(applicationDataDirectory, secondDirectory);
        // Creates only the last path element, and the result of mkdir is ignored, so
        // initialization continues even if the directory cannot be created.
        if(!applicationDataDirectory.exists()) {
            applicationDataDirectory.mkdir();
        }
        
        // Waits in the background for service initialization to complete, then adds the capabilities.
        new Thread("Add collaboration capabilities to all local database services") {

            @Override
            public void run() {
                // Blocks this background thread, not the caller of initialize, until Geneious
                // services are ready; adding capabilities earlier could miss local database
                // services not yet registered.
                ServiceUtilities.waitForGeneiousServiceInitializationToComplete();
                SharedFolderManager.getInstance().addCollaborationCapabilities();
            }
        }.start();
    }

    /**
     * The plugin name is taken from AccountSetService.NAME, so the two stay the same.
     */
    public String getName() {
        return AccountSetService.NAME;
    }

    public String getVersion() {
        return "5.5.4";
    }

    public int getMaximumApiVersion() {
        return 4;
    }

    public String getMinimumApiVersion() {
        return "4.54";
    }

    /**
     * Builds a new AccountSetService on each call, all backed by the same PREFERENCES node.
     */
    public GeneiousService[] getServices() {
        return new GeneiousService[] { new AccountSetService(new PreferencesStore(PREFERENCES)) };
    }
}
