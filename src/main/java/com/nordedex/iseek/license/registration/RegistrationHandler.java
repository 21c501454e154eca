package com.nordedex.iseek.license.registration;

import com.nordedex.iseek.license.InvalidLicenseException;

import javax.swing.JComponent;

/**
 * Entering a licence: the dialog that asks for it, and the listener that applies it. Built on
 * {@link RegistrationManager}.
 */
public class RegistrationHandler {
    private RegistrationHandler() {
    }

    /**
     * Applies a licence the user entered.
     */
    public interface RegistrationListener {
        /**
         * @throws InvalidLicenseException if the licence is not valid
         */
        void licenseEntered(String licenseeName, String key) throws InvalidLicenseException;
    }

    /**
     * Told how a registration ended.
     */
    public interface Callback {
        void onResult(RegistrationResult result);
    }

    public enum RegistrationResult {
        success,
        failure,
        canceled
    }

    public static void setListener(final RegistrationListener listener) {
        RegistrationManager.setActivator(new RegistrationManager.LicenseActivator() {
            public void activate(String licenseName, String licenseKey) throws InvalidLicenseException {
                listener.licenseEntered(licenseName, licenseKey);
            }
        });
    }

    /**
     * Shows the registration dialog (from a background thread) and reports the result.
     */
    public static void showRegistrationDialog(JComponent parent, boolean showRegisterButton, final Callback callback) {
        RegistrationManager.activateInBackground(parent, showRegisterButton, new RegistrationManager.RegistrationCallback() {
            public void onComplete(RegistrationManager.RegistrationResult result) {
                callback.onResult(RegistrationResult.valueOf(result.name()));
            }
        });
    }
}
