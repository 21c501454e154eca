package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;

/**
 * Attempts to connect one database account given by its unique
 * ID. Displays a progress bar to hint to the user that something is happening.
 * Displays a warning dialog if account connection failed.
 */
 class ConnectAccountThread extends Thread {
    final ProgressFrame progressFrame;
    final String accountId;
    final ServerDatabaseConnectionService$3 owner;

    ConnectAccountThread(ServerDatabaseConnectionService$3 connector, String name, ProgressFrame progressFrame, String accountId) {
        super(name);
        this.owner = connector;
        this.progressFrame = progressFrame;
        this.accountId = accountId;
    }

    @Override
    public void run() {
        progressFrame.setIndeterminateProgress();
        // connectAccount returns null on success and an error message otherwise.
        String errorMessage = owner.connectionService.connectAccount(accountId);
        progressFrame.setComplete();

        if(errorMessage != null) {
            Dialogs.showMessageDialog("Could not connect account: " + errorMessage, "Could not connect", null, Dialogs.DialogIcon.WARNING);
        }
    }
}
