/*
 * Sits between AccountDialog and a validating listener, using the account's auto-reconnect flag to
 * decide whether the account must first be created on the server. In that case a background
 * ConnectThread and the calling thread share an error reference and a finished flag. The caller
 * shows a modal wait dialog and polls the flag, then either reports the error or passes the
 * account on.
 */
package com.nordedex.plugins.p2p.jabberAccount.gui;

import com.nordedex.components.DelayDialog;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;
import com.nordedex.utilities.ResultListener;
import com.nordedex.utilities.ValidatingResultListener;

import java.awt.Frame;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;

/**
 * Result listener used by {@link AccountDialog} for new accounts; creates the account
 * on the server when needed before passing it on.
 */
class CreateAccountListener extends ResultListener<JabberAccount> {
    /**
     * The wrapped listener; it is asked first and receives the account once the server step
     * succeeds.
     */
    final ValidatingResultListener listener;

    CreateAccountListener(ValidatingResultListener listener) {
        this.listener = listener;
    }

    public boolean resultAccepted(JabberAccount newAccount) {
        // If wouldAcceptResult rejects the account, the method returns false without starting any
        // thread.
        boolean accepted = listener.wouldAcceptResult(newAccount);
        final AtomicReference<Throwable> errorReference = new AtomicReference<Throwable>();
        final AtomicBoolean finished = new AtomicBoolean(false);
        if (accepted) {
            final JDialog waitDialog = new DelayDialog((Frame)null, "Attempting to create this account on the server");
            // Auto-reconnect false means connect mode: the wrapped listener adds the account
            // directly, and a worker thread is started only if it was added.
            if (!newAccount.getAutoReconnect()) {
                boolean added = listener.resultAccepted(newAccount);
                if (added) {
                    new AccountWorkerThread(this,
                            "Connect to newly added p2p account", newAccount).start();
                }
                return added;
            }
            new ConnectThread(this,
                    "Attempt to create p2p account on server", newAccount, errorReference, finished, waitDialog).start();
            waitDialog.setModal(true);
            // Skips showing the dialog if the thread already finished; setVisible on a modal
            // dialog blocks the caller until the dialog is hidden.
            if (!finished.get()) {
                waitDialog.setVisible(true);
            }
            // Polls every 100 ms until finished is true, so the method does not continue while the
            // thread is still running even if the dialog has closed.
            while (!finished.get()) {
                ThreadUtilities.sleep(100);
            }
            waitDialog.dispose();
            // Any stored error rejects the account, and its message comes from getErrorMessage.
            if (errorReference.get() != null) {
                accepted = false;
                Dialogs.showDialog(new Dialogs.DialogOptions(Dialogs.OK_ONLY,
                        "Account Error", (Frame)null, Dialogs.DialogIcon.ERROR),
                        AccountDialog.getErrorMessage(errorReference.get()));
            } else {
                // On success the account goes to processResult, and a monitor thread is started
                // for the created account.
                listener.processResult(newAccount);
                new AccountMonitorThread(this,
                            "Connect to newly created p2p account", newAccount).start();
            }
        }
        return accepted;
    }

}
