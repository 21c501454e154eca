package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.iseek.license.registration.RegistrationManager;

import javax.swing.JComponent;

/**
 * Shows the registration dialog that offers a trial, off the calling thread, and acts on the
 * button chosen: the trial button starts the trial, "Enter a License" opens license activation.
 */
class TrialOfferThread extends Thread {
    private static final String ENTER_LICENSE_BUTTON = "Enter a License";

    private final Dialogs.DialogOptions dialogOptions;
    private final String html;
    private final JComponent rootPane;
    private final String trialButton;

    TrialOfferThread(Dialogs.DialogOptions dialogOptions, String html, JComponent rootPane, String trialButton) {
        super("trial offer");
        this.dialogOptions = dialogOptions;
        this.html = html;
        this.rootPane = rootPane;
        this.trialButton = trialButton;
    }

    @Override
    public void run() {
        Object result = Dialogs.showDialog(dialogOptions, html);
        if (trialButton.equals(result)) {
            GeneiousLicenseImplementation.startTrial();
        } else if (ENTER_LICENSE_BUTTON.equals(result)) {
            RegistrationManager.activateInteractively(rootPane, false);
        }
    }
}
