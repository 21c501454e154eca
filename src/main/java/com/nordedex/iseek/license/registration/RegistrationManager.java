/*
 * Drives license activation, both through an interactive dialog flow and through a throttled core
 * used by registration code. activateInBackground starts a thread that queues an options dialog on
 * the Swing event thread. If the user confirms, performActivation starts another thread, offers to
 * return a borrowed license, and asks the selected registration type to register, reporting
 * success, failure or canceled through the callback. registerLicense goes through
 * activateAndThrottle, which delegates to the activator and counts failures, then shows a success
 * or error message. The activator and failure count are static and shared by every caller, and
 * setActivator must run before any activation.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.common.ApplicationInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.flexnetactivation.Activation;
import com.nordedex.iseek.license.LicenseMessages;
import com.nordedex.iseek.license.LicenseSettings;

import java.awt.EventQueue;
import java.awt.Window;
import java.text.SimpleDateFormat;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Code that does license registrations.
 */
public class RegistrationManager {
    /**
     * Callback told when a registration is complete
     */
    public interface RegistrationCallback {
        /**
         * Called on the event thread for canceled and on a worker thread for success or failure,
         * so implementations must not assume either thread.
         */
        void onComplete(RegistrationResult result);
    }

    public interface LicenseActivator {
        /**
         * Tries to activate a license. Throws an error if not successful.
         *
         * @param licenseName The user name part of the license
         * @param licenseKey The key part (password) of the license
         * @throws InvalidLicenseException if the license was not valid.
         */
        public void activate(String licenseName, String licenseKey) throws InvalidLicenseException;
    }

    public enum RegistrationResult {
        /**
         * Registration succeeded
         */
        success,
        /**
         * Registration failed, normally due to an invalid license
         */
        failure,
        /**
         * User canceled the registration
         */
        canceled
    }

    /**
     * Held statically and used by activateAndThrottle; if setActivator has not been called it is
     * null and activation throws NullPointerException.
     */
    private static LicenseActivator activator;
    /**
     * Counts failed activations for as long as the class is loaded; nothing in this class resets
     * it, and successful activations leave it unchanged.
     */
    private static int failedAttempts = 0;

    static {
        // Under tests, loading this class on the event dispatch thread throws, so static
        // initialisation fails with ExceptionInInitializerError before license initialisation
        // runs.
        if(TestGeneious.isRunningTest()) {
            if(java.awt.EventQueue.isDispatchThread()) {
                RuntimeException e = new RuntimeException("Trying to initialize Registration from the Swing thread.  This will not end well.");
                e.printStackTrace();
                throw e;
            }
        }
        GeneiousLicenseImplementation.makeSureInitialized();
    }

    /**
     * All members are static, so the private constructor keeps the class from being instantiated.
     */
    private RegistrationManager(){}

    /**
     * Set a callback to do the license registration
     * @param newActivator The callback that will do the activation
     */
    public static void setActivator(LicenseActivator newActivator) {
        activator = newActivator;
    }

    /**
     * Pops up a dialog prompting for a license activation
     * @param parentComponent The parent component for the dialog
     * @param showRegisterButton Set this to true to show a "log in" button.
     */
    public static void activateInteractively(JComponent parentComponent, boolean showRegisterButton) {
        activateInBackground(parentComponent, showRegisterButton, new RegistrationCallback() {
            @Override
            public void onComplete(RegistrationResult result) {
                // Only success refreshes the license settings; failure and canceled results are
                // ignored by this flow.
                if(result == RegistrationResult.success) {
                    LicenseSettings.update(true, false);
                }
            }
        });
    }

    /**
     * Pops up a dialog prompting for a license activation, started from a background thread
     * @param parentComponent The parent component for the dialog
     * @param showRegisterButton Set this to true to show a "log in" button
     * @param callback Callback called with the result of the registration
     */
    public static void activateInBackground(final JComponent parentComponent, final boolean showRegisterButton, final RegistrationCallback callback) {
        // The caller returns at once; the dialog itself still goes to the event thread through
        // promptForOptions.
        new Thread("activate license"){
            @Override
            public void run() {
                promptForOptions(new RegistrationOptions(parentComponent, null, RegistrationTypeOptionValue.getAllTypes(showRegisterButton)),
                        callback);
            }
        }.start();
    }

    private static void promptForOptions(final RegistrationOptions options, final RegistrationCallback callback) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // A true result means the user confirmed the dialog; any other outcome is reported
                // as canceled and performs no activation.
                if(Dialogs.showOptionsDialog(options, "Enter your License Details", true, options.getOwnerComponent())) {
                    performActivation(options, callback);
                } else {
                    callback.onComplete(RegistrationResult.canceled);
                }
            }
        });
    }

    private static void performActivation(final RegistrationOptions options, final RegistrationCallback callback) {
        // Runs on a fresh thread so the event thread is not held during the borrow-return and
        // register calls, which show their own dialogs and progress frame.
        new Thread("Activate License") {
            @Override
            public void run() {
                returnBorrowedLicenseIfNeeded(options.getOwnerWindow());
                // Only the Registered value of RegistrationTypeOptionValue's own result enum
                // counts as success; every other value maps to this class's failure.
                boolean activated = options.getSelectedType().register(options, null, null) == RegistrationTypeOptionValue.RegistrationResult.Registered;
                callback.onComplete(activated ? RegistrationResult.success : RegistrationResult.failure);
            }
        }.start();
    }

    private static void returnBorrowedLicenseIfNeeded(Window owner) {
        // The return prompt appears only when the current licensing method is the borrowed one;
        // declining it still lets activation go ahead.
        if(GeneiousLicenseImplementation.currentLicensingMethod() != LicensingMethod.Flexnet_borrowed) {
            return;
        }
        boolean shouldReturn = Dialogs.showYesNoDialog(
                "You are advised to return your borrowed license before activating another license. Do you want to return it now?",
                "Return Borrowed License", null, Dialogs.DialogIcon.QUESTION);
        if(shouldReturn) {
            returnBorrowedLicense(owner);
        }
    }

    private static void returnBorrowedLicense(Window owner) {
        // Progress is indeterminate, and the finally block marks the frame complete even if
        // returning the license throws.
        ProgressFrame progressFrame = new ProgressFrame("Returning Borrowed License", "Returning borrowed license", 0, true, owner);
        progressFrame.setProgress(0.0);
        progressFrame.setIndeterminateProgress();
        try {
            Activation.returnBorrowedLicense();
        } finally {
            progressFrame.setComplete();
        }
    }

    /**
     * Returns true whenever activation does not throw. The success message and the change of
     * preferred method happen only for a current purchased license. On failure, the exception's
     * flag selects the error or the information title and icon.
     */
    static boolean registerLicense(String userName, String licenseKey) {
        try {
            activateAndThrottle(userName, licenseKey);
            if(GeneiousLicenseImplementation.isCurrentPurchasedLicense()) {
                final String message = successMessage("registration", true);
                LicenseMessages.showMessageLater(message, "Success", false);
                // A purchased license replaces a Zalravio preference with
                // LicensingMethod.Geneious; any other preference is left as it is.
                if (LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Zalravio) {
                    GeneiousLicenseImplementation.setPreferredLicensingMethod(LicensingMethod.Geneious);
                }
            }
            return true;
        } catch(InvalidLicenseException ex) {
            final String title = ex.isUseErrorIcon() ? "License Error" : "License Information";
            final Dialogs.DialogIcon dialogIcon = ex.isUseErrorIcon() ? Dialogs.DialogIcon.ERROR : Dialogs.DialogIcon.INFORMATION;

            Dialogs.showMessageDialog(ex.getMessage(), title, null, dialogIcon);
            return false;
        }
    }


    /**
     * When the license lacks pro access only because of the build date, the method returns early
     * with the upgrade notice and skips the thank-you, whatever includesProVersion says. Otherwise
     * ("registration", true) yields "Your registration was successful." followed by a new line and
     * the thank-you with the pro version name.
     */
    public static String successMessage(String licenseDescription, boolean includesProVersion) {
        String message = "Your " + licenseDescription + " was successful.";
        if(GeneiousLicenseImplementation.doesntProvideProPurelyBecauseOfTheBuildDate()) {
            // The pattern formats a two-digit day, the full month name in the default locale and a
            // four-digit year.
            String buildEligibilityExpiryDateString = new SimpleDateFormat("dd MMMM yyyy").format(GeneiousLicenseImplementation.getUpgradeEligibilityExpiryDate());
            String proSuffix = License.proVersionSuffix();
            message += " However, your license only includes free "
                + proSuffix
                + " upgrades to versions of "
                + ApplicationInfo.getApplicationName()
                + " released before "
                + buildEligibilityExpiryDateString
                + ". To unlock "
                + proSuffix
                + " features again, you can purchase a "
                + proSuffix
                + " upgrade for a fraction of the normal license cost.";

            return message;

        }
        if(includesProVersion) {
            message += "\nThank you for purchasing " + License.proVersionName() + ".";
        }
        return message;
    }

    static void activateAndThrottle(String licenseUserName, String licenseKey) throws InvalidLicenseException {
        try {
            activator.activate(licenseUserName, licenseKey);
        } catch(InvalidLicenseException e) {
            // The first 600 failures rethrow at once; from the 601st failure onward each one waits
            // 1000 ms before rethrowing, and the exception still reaches the caller.
            failedAttempts++;
            // slow down repeated failed attempts
            if(failedAttempts > 600) {
                ThreadUtilities.sleep(1000);
            }
            throw e;
        }
    }
}
