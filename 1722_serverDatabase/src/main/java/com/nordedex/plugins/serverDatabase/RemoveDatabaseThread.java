/*
 * Removes one account on its own thread while a progress frame shows indeterminate progress.
 * Failures are reported in message dialogs instead of being rethrown.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;

import java.util.prefs.BackingStoreException;

class RemoveDatabaseThread extends Thread {
    final ProgressFrame progressFrame;
    final String accountId;
    final ServerDatabaseConnectionService$2 owner;

    RemoveDatabaseThread(ServerDatabaseConnectionService$2 owner, String name, ProgressFrame progressFrame, String accountId) {
        super(name);
        this.owner = owner;
        this.progressFrame = progressFrame;
        this.accountId = accountId;
    }

    public void run() {
        progressFrame.setIndeterminateProgress();
        try {
            owner.outer.removeAccount(accountId);
        } catch (BackingStoreException e1) {
            e1.printStackTrace();
            Dialogs.showMessageDialog("Could not remove database");
        } catch (DatabaseServiceException e1) {
            Dialogs.showMessageDialog("Database for " + accountId + " did not exist", "Could not remove database");
        }
        // Reached after success or after either handled failure, so the frame completes in each of
        // those cases.
        progressFrame.setComplete();
    }
}
