/*
 * Performs the account's connect call on a separate named thread, recording the owning dialog
 * listener and the account as final fields.
 */
package com.nordedex.plugins.p2p.jabberAccount.gui;

import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;

class AccountWorkerThread extends Thread {
    final JabberAccount account;

    final AccountDialog.CreateAccountListener owner;

    AccountWorkerThread(AccountDialog.CreateAccountListener owner, String name, JabberAccount account) {
        super(name);
        this.owner = owner;
        this.account = account;
    }


    @Override
    public void run() {
        account.connect();
    }

}
