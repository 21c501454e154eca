/*
 * Performs the activation chosen in the dialog on a background thread. It first makes sure any
 * borrowed server license is returned, then asks the selected registration type to register. It
 * reports the result to the callback and sends the key details when something was registered.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.iseek.application.phonehome.UserCheckSender;

class LicenseActivationThread extends Thread {

    final RegistrationOptions options;
    final String featureName;
    final String featureDisplayName;
    final RegistrationManager.RegistrationCallback callback;
    final ActivationRequestThread request;
    
    LicenseActivationThread(ActivationRequestThread request,
                                   String name,
                                   RegistrationOptions options,
                                   String featureName,
                                   String featureDisplayName,
                                   RegistrationManager.RegistrationCallback callback) {
        super(name);
        this.request = request;
        this.options = options;
        this.featureName = featureName;
        this.featureDisplayName = featureDisplayName;
        this.callback = callback;
    }

    @Override
    public void run() {
        // If the user declines to return a borrowed license, or returning it fails, the thread
        // ends without calling the callback.
        if(RegistrationManager.confirmReturnBorrowed(options.getOwnerWindow())) {
            RegistrationTypeOptionValue.RegistrationResult result = options.getSelectedType().register(options, featureName, featureDisplayName);
            callback.registrationFinished(result);
            if(result != RegistrationTypeOptionValue.RegistrationResult.DidntRegister) {
                UserCheckSender.sendLicenseDetails(options.getKey(), false);
            }
        }
    }
}
