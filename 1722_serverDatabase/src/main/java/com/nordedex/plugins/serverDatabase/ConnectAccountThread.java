/*
 * Connects one account on its own thread while a progress frame shows indeterminate progress. It
 * then completes the frame and, if connectAccount returned error text, shows it in a warning
 * dialog.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;

class ConnectAccountThread extends Thread {
    final ProgressFrame progressFrame;
    final String accountId;
    final ServerDatabaseConnectionService$2 owner;

    ConnectAccountThread(ServerDatabaseConnectionService$2 owner, String name, ProgressFrame progressFrame, String accountId) {
        super(name);
        this.owner = owner;
        this.progressFrame = progressFrame;
        this.accountId = accountId;
    }

    public void run() {
        progressFrame.setIndeterminateProgress();
        // A null result means success; any other string becomes the dialog message.
        String error = owner.outer.connectAccount(accountId);
        progressFrame.setComplete();
        if(error != null) {
            Dialogs.showMessageDialog("Could not connect account: " + error, "Could not connect", null, Dialogs.DialogIcon.WARNING);
        }
    }
}
