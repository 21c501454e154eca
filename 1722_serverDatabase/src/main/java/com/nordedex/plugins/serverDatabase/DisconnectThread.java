/*
 * A thread body that asks the action's account operations to disconnect that account by its
 * database id.
 */
package com.nordedex.plugins.serverDatabase;

class DisconnectThread extends Thread {
    final DisconnectAction action;

    DisconnectThread(DisconnectAction action, String s) {
        super(s);
        this.action = action;
    }

    public void run() {
        action.account.operations.disconnect(action.account.getDatabaseId());
    }
}
