/*
 * Action that disconnects one server account by starting a DisconnectThread named after that
 * account, so actionPerformed returns at once.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.awt.event.ActionEvent;

class DisconnectAction extends GeneiousAction {
    final ServerAccount account;

    DisconnectAction(ServerAccount account, String name, String description) {
        this.account = account;
        super(name, description);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        new DisconnectThread(this, "Disconnect " + this.account.getName()).start();
    }
}
