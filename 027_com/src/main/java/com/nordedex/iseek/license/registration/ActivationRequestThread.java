/*
 * Runs one license activation request off the caller's thread. It builds the entry options, posts
 * the license dialog to the Swing event thread, and on OK hands the filled form to a second thread
 * that does the activation. The static activationInProgress flag in RegistrationManager is shared
 * by all requests, so a request that arrives while the flag is set returns without showing
 * anything.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.utilities.Utils;

import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

final class ActivationRequestThread extends Thread {

    final JComponent component;
    final String message;
    final List types;
    final boolean requestEmail;
    final String featureName;
    final String featureDisplayName;
    final RegistrationManager.RegistrationCallback callback;

    ActivationRequestThread(String name, JComponent component, String message, List types, boolean requestEmail, String featureName, String featureDisplayName, RegistrationManager.RegistrationCallback callback) {
        super(name);
        this.component = component;
        this.message = message;
        this.types = types;
        this.requestEmail = requestEmail;
        this.featureName = featureName;
        this.featureDisplayName = featureDisplayName;
        this.callback = callback;
    }

    @Override
    public void run() {
        final RegistrationOptions options = new RegistrationOptions(component, message, types, requestEmail);

        // A second request made while the flag is set does nothing, and its callback is never
        // called.
        if(RegistrationManager.activationInProgress.get()) {
            return;
        }
        
        RegistrationManager.activationInProgress.set(true);
        
        // Show dialog on swing thread
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if(Dialogs.showOptionsDialog(options, "Enter your License Details", true, options.getOwnerComponent())) {
                    // Do the work on a background thread
                    Utils.saveEmail(options.getEmail());
                    new LicenseActivationThread(ActivationRequestThread.this, "Activate License", options, featureName, featureDisplayName, callback).start();
                }
                else {
                    // Cancel reports Canceled straight away from the event thread, so no
                    // activation thread is started.
                    callback.registrationFinished(RegistrationTypeOptionValue.RegistrationResult.Canceled);
                }
            }
        });
        
        // The reset is queued after the dialog task and goes through ThreadUtilities; the flag is
        // not cleared on this thread.
        ThreadUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                RegistrationManager.activationInProgress.set(false);
            }
        });
    }
}
