/*
 * Registers a Jabber account on a background thread and reports through shared atomics: an
 * XMPPException from register goes into the error reference, the finished flag is then set, and
 * the given dialog is hidden on the event thread. Once the dialog is hidden, the caller can check
 * finished and error to learn the outcome.
 */
package com.nordedex.plugins.p2p.jabberAccount.gui;

import com.nordedex.plugins.p2p.jabberAccount.JabberAccount;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.jivesoftware.smack.XMPPException;

class ConnectThread extends Thread {
    final JabberAccount account;
    final AtomicReference error;
    final AtomicBoolean finished;
    final JDialog dialog;

    final AccountDialog.CreateAccountListener owner;

    ConnectThread(AccountDialog.CreateAccountListener owner, String name, JabberAccount account, AtomicReference error, AtomicBoolean finished, final JDialog cdialog) {
        super(name);
        this.owner = owner;
        this.account = account;
        this.error = error;
        this.finished = finished;
        this.dialog = cdialog;
    }

    @Override
    public void run() {
        try {
            account.register();
        } catch (XMPPException e) {
            error.set(e);
        }
        // Set on both the success and failure paths, before the dialog is hidden.
        finished.set(true);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                dialog.setVisible(false);
            }
        });
    }
}
