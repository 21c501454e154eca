/*
 * Removes one saved database through the owning service on its own thread, with indeterminate
 * progress while it runs and a message dialog if removal fails.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import java.util.prefs.BackingStoreException;

class RemoveDatabaseThread extends Thread {
    final ProgressFrame progressFrame;
    final String databaseId;

    RemoveDatabaseThread(ServerDatabaseConnectionService$3 owner, String name, ProgressFrame progressFrame, String databaseId) {
        super(name);
        parent = owner;
        this.progressFrame = progressFrame;
        this.databaseId = databaseId;
    }

    @Override
    public void run() {
        progressFrame.setIndeterminateProgress();
        try {
            parent.this$0.removeService(databaseId);
        } catch (BackingStoreException ex) {
            ex.printStackTrace();
            Dialogs.showMessageDialog("Could not remove database");
        } catch (DatabaseServiceException e) {
            Dialogs.showMessageDialog("Database for " + databaseId + " did not exist", "Could not remove database");
        }
        // Reached after success or either caught exception, so the frame completes in those cases.
        progressFrame.setComplete();
    }

    final ServerDatabaseConnectionService$3 parent;

}
