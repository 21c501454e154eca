/*
 * Shows a dialog on a separate thread with the owner's message text, then stores Geneious as the
 * preferred licensing method if the check box is selected when showDialog returns.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.Dialogs;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

class CheckedDialogThread extends Thread {
    final Dialogs.DialogOptions lastChanceDialogOptions;
    final JComponent messageComponent;
    final JCheckBox checkBox;
    final StartupDialogTask owner;

    CheckedDialogThread(StartupDialogTask owner, Dialogs.DialogOptions lastChanceDialogOptions, JComponent messageComponent, JCheckBox checkBox) {
        super();
        this.owner = owner;
        this.lastChanceDialogOptions = lastChanceDialogOptions;
        this.messageComponent = messageComponent;
        this.checkBox = checkBox;
    }

    @Override
    public void run() {
        Dialogs.showDialog(lastChanceDialogOptions, owner.message, messageComponent);
        if (checkBox.isSelected()) {
            // Goes through the explicit setter, so the ever-set flag is also stored and
            // preferred-method listeners fire.
            LicensingMethod.setPreferredLicensingMethod(LicensingMethod.Geneious);
        }
    }
}
