/*
 * An action that, when performed, starts a new thread named after the connection's database id,
 * which disconnects it through the connection's account operations.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.awt.event.ActionEvent;

class DisconnectAction extends GeneiousAction {
    final DatabaseConnection connection;

    DisconnectAction(DatabaseConnection connection, String name, String description) {
        super(name, description);
        this.connection = connection;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
            new DisconnectThread(this, "Disconnect " + connection.getDatabaseId()).start();
    }
}
