/*
 * Runnable that builds an OK-only dialog with the message and a KeyServer startup checkbox, then
 * starts a CheckedDialogThread with them. The checkbox is always created and passed last, while
 * the one to display is null unless showCheckBox is set.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.Dialogs;

import javax.swing.JCheckBox;

final class StartupDialogTask implements Runnable {
    final String title;
    final String message;
    final boolean showCheckBox;
    StartupDialogTask(String message, boolean showCheckBox, String title) {
        this.message = message;
        this.showCheckBox = showCheckBox;
        this.title = title;
    }

    public void run() {
        Dialogs.DialogOptions options = new Dialogs.DialogOptions(Dialogs.OK_ONLY,
                message);
        JCheckBox c = new JCheckBox("Do not try to connect to KeyServer on startup");
        JCheckBox checkboxToDisplay = showCheckBox ?
                c :
                null;
        new CheckedDialogThread(this, options, checkboxToDisplay, c).start();
    }
}
