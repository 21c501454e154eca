/*
 * Drives interactive license activation: activateLicense starts a worker thread that builds the
 * registration options and hands the options dialog to the Swing thread. Cancelling reports
 * canceled; confirming starts a second worker that first offers to return a borrowed FlexNet
 * license, then calls the selected option value's activate and reports success or failure.
 * activateAndReport checks a key through the shared static validator, which setValidator must have
 * supplied beforehand, and shows the outcome in dialogs. The validator and the failure counter are
 * class-wide state shared by every call.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseMessages;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.flexnetactivation.Activation;

import java.awt.EventQueue;
import java.awt.Window;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class LicenseActivator {
    private static LicenseValidator validator;
    /**
     * Counts failed validations since the class was loaded and is only reset by the static
     * initializer, so once past 600 the delay stays on for every later failure.
     */
    private static int failedAttempts;

    private LicenseActivator() {}

    public static void setValidator(LicenseValidator newValidator) {
        validator = newValidator;
    }

    /**
     * Convenience overload with no default key or user name; its callback ignores the result.
     */
    public static void activateLicense(JComponent parent, boolean activateForPluginOnly) {
        activateLicense(parent, activateForPluginOnly, new ActivationCallback() {
            public void onResult(RegistrationResult result) {
            }
        }, null, null);
    }

    /**
     * Shows the license dialog and activates a license on a background thread.
     *
     * @param callback             This will be notified of whether the activation was successful
     */
    public static void activateLicense(final JComponent parent, final boolean activateForPluginOnly,
                                       final ActivationCallback callback,
                                       final String defaultLicenseKey, final String defaultUserName) {
        // The options object is built on this worker thread; only the dialog itself is queued onto
        // the Swing thread in showLicenseDialog.
        new Thread("activate license") {
            public void run() {
                final RegistrationOptions options = new RegistrationOptions(parent, activateForPluginOnly);
                showLicenseDialog(options, callback, defaultLicenseKey, defaultUserName);
            }
        }.start();
    }

    private static void showLicenseDialog(final RegistrationOptions options, final ActivationCallback callback,
                                          final String defaultLicenseKey, final String defaultUserName) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Only a true result from the dialog starts activation; any other result reports
                // canceled, and that callback runs on the Swing thread.
                if (Dialogs.showOptionsDialog(options, "Enter your License Details", true, options.getOptionsPanel())) {
                    runActivation(options, callback, defaultLicenseKey, defaultUserName);
                } else {
                    callback.onResult(RegistrationResult.canceled);
                }
            }
        });
    }

    private static void runActivation(final RegistrationOptions options, final ActivationCallback callback,
                                      final String defaultLicenseKey, final String defaultUserName) {
        // Activation runs on another worker so the borrowed-license prompt and the activation
        // call, which may wait, do not run on the Swing thread.
        new Thread("Activate License") {
            public void run() {
                // Offer to return a borrowed license before activating another one
                offerBorrowedLicenseReturn(options.getWindow());
                // The defaults are passed by position; ServerRegistrationValue receives them as
                // its productCode and productFullName parameters.
                boolean success = options.getOptionValue().activate(options, defaultLicenseKey, defaultUserName);
                // The callback runs on this worker thread, not the Swing thread. If the
                // borrowed-license return throws, this line is not reached.
                callback.onResult(success ? RegistrationResult.success : RegistrationResult.failure);
            }
        }.start();
    }

    private static void offerBorrowedLicenseReturn(Window window) {
        // The prompt appears only while the current method is a borrowed FlexNet license.
        if(GeneiousLicenseImplementation.currentLicensingMethod() != LicensingMethod.Flexnet_borrowed) {
            return;
        }
        //If the license is borrowed then advise the user to return it
        if(Dialogs.showYesNoDialog("You are advised to return your borrowed license before activating another license. " +
                "Do you want to return it now?", "Return Borrowed License", null, Dialogs.DialogIcon.QUESTION)) {
            returnBorrowedLicense(window);
        }
    }

    private static void returnBorrowedLicense(Window window) {
        ProgressFrame progressFrame = new ProgressFrame("Returning Borrowed License", "Returning borrowed license", window);
        progressFrame.setProgress(0);
        // The position is reset to zero before the bar switches to indeterminate, since the return
        // call reports no progress.
        progressFrame.setIndeterminateProgress();
        try {
            Activation.returnBorrowedLicense();
        }
        finally {
           // The frame is completed even if the return throws; the exception still propagates to
           // the caller afterwards.
           progressFrame.setComplete();
        }
    }

    /**
     * Returns true whenever validation does not throw, even when no success message is shown
     * because the license is not a purchased one.
     */
    static boolean activateAndReport(String licenseKey, String userName){
        try {
            validateWithRetry(licenseKey, userName);

            // Only display the success message if the user is actually given a
            // purchased license.
            if (GeneiousLicenseImplementation.isCurrentPurchasedLicense()) {
                String successMessage = successMessage("registration", true);
                LicenseMessages.showMessage(successMessage, "Success");
                // A purchased license that replaces Zalravio makes Geneious the preferred method
                // from now on.
                if(LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Zalravio) {
                    GeneiousLicenseImplementation.setPreferredLicensingMethod(LicensingMethod.Geneious);
                }
            }
            return true;
        }
        catch(InvalidLicenseException ex) {
            // For example, an exception whose isUseErrorIcon is false is shown with the
            // information icon under the title "License Information".
            Dialogs.DialogIcon icon = ex.isUseErrorIcon() ? Dialogs.DialogIcon.ERROR : Dialogs.DialogIcon.INFORMATION;
            String title = ex.isUseErrorIcon() ? "License Error" : "License Information";
            Dialogs.showMessageDialog(ex.getMessage(), title, null, icon);
            return false;
        }
    }

    /**
     * @param activity The activity that succeeded, e.g. "registration"
     * @param mayBeSilentlyAddingProEntitlement Whether to thank the user for purchasing the Pro version
     */
    public static String successMessage(String activity, boolean mayBeSilentlyAddingProEntitlement) {
        // For example, activity "registration" gives "Your registration was successful.", and one
        // of two suffixes may follow.
        String successMessage = "Your " + activity + " was successful.";
        // This branch takes priority over the thank-you line, so the Pro thanks is never added
        // when the build date blocks Pro.
        if (GeneiousLicenseImplementation.doesntProvideProPurelyBecauseOfTheBuildDate()) {
            // Formats the upgrade cutoff with a two-digit day, the full month name and a
            // four-digit year.
            DateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy");
            String buildDate = dateFormat.format(GeneiousLicenseImplementation.getUpgradeEligibilityExpiryDate());
            String suffix = License.proVersionSuffix();
            successMessage +=
                    " However, your license only includes free " + suffix + " upgrades " +
                    "to versions of " + BuildInfo.getProductName() + " released before " + buildDate + ". To unlock " +
                    suffix + " features again, you can purchase a " + suffix + " upgrade for a fraction of " +
                    "the normal license cost.";
        } else if (mayBeSilentlyAddingProEntitlement) {
            successMessage += "\nThank you for purchasing " + License.proVersionName() + ".";
        }
        return successMessage;
    }

    /**
     * Calls the validator once and does not retry; a failure bumps the counter and is rethrown
     * unchanged.
     */
    static void validateWithRetry(String licenseKey, String userName) throws InvalidLicenseException {
        try {
            validator.validate(licenseKey, userName);
        } catch (InvalidLicenseException ex) {
            failedAttempts++;
            // The first 600 failures are rethrown at once; from the 601st on, each waits 1000 ms
            // first.
            if(failedAttempts > 600) {
                //after more than 600 failed attempts, wait a second before reporting each failure
                ThreadUtilities.sleep(1000);
            }
            throw ex;
        }
    }


    static {
        // During tests, loading this class on the event dispatch thread fails; the exception
        // thrown here reaches the loader wrapped as an ExceptionInInitializerError.
        if (TestGeneious.isRunningTest() && EventQueue.isDispatchThread()) {
            RuntimeException e = new RuntimeException("Trying to initialize Registration from the Swing thread.  This will not end well.");
            e.printStackTrace();
            throw e;
        }
        //Make sure there has been an attempt to initialise the license plugin before trying to get a license
        GeneiousLicenseImplementation.makeSureInitialized();
        failedAttempts = 0;
    }

    /**
     * Implementations signal rejection with InvalidLicenseException, whose message and icon flag
     * activateAndReport shows to the user.
     */
    public interface LicenseValidator {
        /**
         * Validates the specified license key.
         *
         * @throws InvalidLicenseException if the license is not valid
         */
        void validate(String licenseKey, String userName) throws InvalidLicenseException;
    }

    /**
     * canceled comes only from the dialog in showLicenseDialog; failure and success come from the
     * activation worker.
     */
    public static enum RegistrationResult{
        success,failure,canceled
    }

    /**
     * Called once per activation, either on the Swing thread for canceled or on a worker thread
     * otherwise.
     */
    public static interface ActivationCallback{
        public void onResult(RegistrationResult result);
    }
}
