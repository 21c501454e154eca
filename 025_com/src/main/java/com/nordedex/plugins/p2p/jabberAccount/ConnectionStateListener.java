/*
 * Turns account connection events into updates of the connect, add-contact and do-not-disturb
 * actions held by one AccountActions. Each handler posts its change to the Swing event thread with
 * invokeLater. connected and disconnected only disable the connect action, and loggedIn or
 * loggedOut then set its label, icon and enabled state.
 */
package com.nordedex.plugins.p2p.jabberAccount;

import javax.swing.SwingUtilities;

import unnamed.AccountListener;

class ConnectionStateListener extends AccountListener {
    final AccountActions accountActions;

    ConnectionStateListener(AccountActions accountActions) {
        this.accountActions = accountActions;
    }

    /**
     * A connection step is under way, so the connect action stays disabled until a login outcome
     * arrives.
     */
    @Override
    public void connected() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                accountActions.connectAction.setEnabled(false);
            }
        });
    }

    @Override
    public void disconnected() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                accountActions.connectAction.setEnabled(false);
            }
        });
    }

    @Override
    public void loggedIn() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Enabled only while AccountActions still has an account; the action now offers
                // Disconnect.
                accountActions.connectAction.setEnabled(accountActions.account != null);
                accountActions.connectAction.setName("Disconnect");
                accountActions.connectAction.setIcons(AccountActions.disconnectIcon);
                accountActions.connectAction.setDescription("Disconnect this account from the server");

                accountActions.addContactAction.setEnabled(accountActions.account != null);
                accountActions.doNotDisturbAction.setEnabled(accountActions.account != null);
            }
        });

    }

    @Override
    public void loggedOut() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {

                accountActions.connectAction.setEnabled(accountActions.account != null);
                accountActions.connectAction.setName("Connect");
                accountActions.connectAction.setIcons(AccountActions.connectIcon);
                accountActions.connectAction.setDescription("Connect this account to the server");

                // Contact and presence actions need a live login, so they are disabled regardless
                // of the account.
                accountActions.addContactAction.setEnabled(false);
                accountActions.doNotDisturbAction.setEnabled(false);
            }
        });

    }

    /**
     * Treated like a logout, so the action offers Connect and the contact actions stay disabled
     * while reconnecting.
     */
    @Override
    public void reconnecting() {
        loggedOut();
    }
}
