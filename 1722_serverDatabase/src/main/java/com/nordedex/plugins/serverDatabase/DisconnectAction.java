/*
 * A menu action that starts a DisconnectThread named after the account id, so the account's
 * disconnect operation runs off the calling thread.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.awt.event.ActionEvent;

class DisconnectAction extends GeneiousAction {
    final DatabaseAccount account;

    DisconnectAction(DatabaseAccount account, String x0, String x1) {
        super(x0, x1);
        this.account = account;
    }

    public void actionPerformed(ActionEvent e) {
        (new DisconnectThread(this, "Disconnect " + account.getDatabaseId())).start();
    }
}
