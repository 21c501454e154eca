/*
 * Background thread that removes a named database through its owning connection service while the
 * frame shows indeterminate progress, then marks the frame complete. The caller must start it, and
 * the removal runs on this thread, not the caller's.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import java.util.prefs.BackingStoreException;

class RemoveDatabaseThread extends Thread {
    final ProgressFrame frame;
    final String databaseName;
    final ServerDatabaseConnectionService owner;

    RemoveDatabaseThread(ServerDatabaseConnectionService owner, String threadName, ProgressFrame frame, String databaseName) {
        super(threadName);
        this.owner = owner;
        this.frame = frame;
        this.databaseName = databaseName;
    }

    public void run() {
        frame.setIndeterminateProgress();
        try {
            owner.removeService(this.databaseName);
        } catch (BackingStoreException e) {
            e.printStackTrace();
            Dialogs.showMessageDialog("Could not remove database");
        } catch (DatabaseServiceException e) {
            Dialogs.showMessageDialog("Database for " + this.databaseName + " did not exist", "Could not remove database");
        }
        this.frame.setComplete();
    }
}
