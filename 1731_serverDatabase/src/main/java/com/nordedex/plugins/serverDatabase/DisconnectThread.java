/*
 * Runs the disconnect for the owning action's connection by passing that connection's database id
 * to its account operations.
 */
package com.nordedex.plugins.serverDatabase;

class DisconnectThread extends Thread {
    final DisconnectAction owner;

    DisconnectThread(DisconnectAction owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.connection.accounts.disconnect(owner.connection.getDatabaseId());
    }
}
