/*
 * Runs the license-entry flow across threads and validates keys through a pluggable validator.
 * activateLicenseInBackground starts a worker that builds the RegistrationOptions and queues the
 * options dialog on the Swing event thread. Unless the dialog is cancelled, a second worker offers
 * to return a borrowed license, calls the chosen registration type's register method and reports
 * to the callback. tryActivate needs setValidator to have been called first, since
 * validateWithBackoff calls the stored validator directly. The static block initializes the
 * license implementation when the class loads.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseMessages;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.flexnetactivation.Activation;

import java.awt.Window;
import java.text.SimpleDateFormat;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class LicenseRegistrationHelper {
    /**
     * Shared by all callers; each setValidator call replaces it.
     */
    private static LicenseValidator validator;

    static {
        GeneiousLicenseImplementation.makeSureInitialized();
    }

    private LicenseRegistrationHelper() { }

    public static void setValidator(LicenseValidator validator) {
        LicenseRegistrationHelper.validator = validator;
    }

    public interface ActivationCallback {
        void onComplete(RegistrationResult registrationResult);
    }

    public static void activateLicense(JComponent source, boolean allowInput) {
        // Passes a callback that ignores the result, for callers that need no outcome.
        activateLicenseInBackground(source, allowInput,
                new ActivationCallback() {
                    // Empty
                    public void onComplete(RegistrationResult registrationResult) {}
                });
    }

    public static void activateLicenseInBackground(
            final JComponent source,
            final boolean allowInput,
            final ActivationCallback callback)
    {
        new Thread("activate license") {
            @Override
            public void run() {
                // Options are built on this worker thread, before the dialog is queued on the
                // event thread.
                RegistrationOptions options = new RegistrationOptions(source, allowInput);
                showOptionsAndActivate(options, callback);
            }
        }.start();
    }

    public enum RegistrationResult {
        success,
        failure,
        canceled
    }

    public interface LicenseValidator {
        void validate(String activationCode, String licensee) throws InvalidLicenseException;
    }

    private static void showOptionsAndActivate(final RegistrationOptions options, final ActivationCallback callback) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                boolean cancelled = !Dialogs.showOptionsDialog(
                        options,
                        "Enter your License Details",
                        true,
                        options.getParentComponent());
                if (cancelled) {
                    // A cancelled dialog is reported on the event thread, whereas success and
                    // failure come from the activation thread, so callbacks must not assume one
                    // thread.
                    callback.onComplete(RegistrationResult.canceled);
                } else {
                    activateAndReport(options, callback);
                }
            }
        });
    }

    private static void activateAndReport(final RegistrationOptions options, final ActivationCallback callback) {
        // activation runs off the event-dispatch thread so the progress dialog can be shown
        new Thread("Activate License") {
            @Override
            public void run() {
                offerToReturnBorrowedLicense(options.getParentWindow());
                boolean registered = options.getRegistrationType().register(options);
                callback.onComplete(registered ? RegistrationResult.success : RegistrationResult.failure);
            }
        }.start();
    }

    private static void offerToReturnBorrowedLicense(Window parent) {
        // Only a borrowed license triggers the question; for every other licensing method this
        // returns at once.
        if(GeneiousLicenseImplementation.currentLicensingMethod() != LicensingMethod.Flexnet_borrowed) {
            return;
        }

        boolean returnLicense = Dialogs.showYesNoDialog("You are advised to return your borrowed license before activating another license. Do you want to return it now?",
                "Return Borrowed License", null, Dialogs.DialogIcon.QUESTION);

        if(returnLicense) {
            returnBorrowedLicense(parent);
        }
    }

    private static void returnBorrowedLicense(Window parent) {
        ProgressFrame progressFrame = new ProgressFrame("Returning Borrowed License", "Returning borrowed license", 0, true, parent);
        progressFrame.setProgress(0);
        progressFrame.setIndeterminateProgress();
        try {
            Activation.returnBorrowedLicense();
        } finally {
            progressFrame.setComplete();
        }
    }

    static boolean tryActivate(String activationCode, String licensee) {
        try {
            validateWithBackoff(activationCode, licensee);
            // The success message and preference change apply only to purchased licenses; any
            // license that passes validation still returns true.
            if (GeneiousLicenseImplementation.isCurrentPurchasedLicense()) {
                LicenseMessages.showMessage(buildSuccessMessage("registration", true), "Success");
                // A preferred method of Zalravio is switched to Geneious after a purchased
                // registration succeeds.
                if (LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Zalravio) {
                    GeneiousLicenseImplementation.setPreferredLicensingMethod(LicensingMethod.Geneious);
                }
            }
            return true;
        } catch (InvalidLicenseException e1) {
            // The exception decides both icon and title, so a non-error case shows "License
            // Information" with an information icon.
            Dialogs.DialogIcon icon = e1.isUseErrorIcon() ? Dialogs.DialogIcon.ERROR : Dialogs.DialogIcon.INFORMATION;
            String title = e1.isUseErrorIcon() ? "License Error" : "License Information";
            Dialogs.showMessageDialog(e1.getMessage(), title, null, icon);
        }
        return false;
    }

    public static String buildSuccessMessage(String action, boolean purchasedPro) {
        String message = "Your " + action + " was successful.";
        // The build-date notice takes priority, and purchasedPro is then ignored. For example,
        // "activation" with purchasedPro true and no build-date limit gives "Your activation was
        // successful." plus a newline and the thank-you sentence.
        if(GeneiousLicenseImplementation.doesntProvideProPurelyBecauseOfTheBuildDate()) {
            // The expiry date is shown as day, full month name and four-digit year.
            String upgradeDate = new SimpleDateFormat("dd MMMM yyyy").format(GeneiousLicenseImplementation.getUpgradeEligibilityExpiryDate());
            String proVersionSuffix = License.proVersionSuffix();
            message += " However, your license only includes free " + proVersionSuffix + " upgrades to versions of "
                    + ProductInfo.getProductName() + " released before " + upgradeDate + ". To unlock " + proVersionSuffix + " features again," +
                    " you can purchase a " + proVersionSuffix + " upgrade for a fraction of the normal license cost.";
        }
        else if(purchasedPro) {
            message += "\n" + "Thank you for purchasing " + License.proVersionName() + ".";
        }
        return message;
    }

    /**
     * Counts failures for the lifetime of the class; the shown code only increments it, and
     * successes do not reset it.
     */
    private static int failedAttempts = 0;  // repeated failed validations are slowed down

    static void validateWithBackoff(String activationCode, String licensee) throws InvalidLicenseException {
        try {
            validator.validate(activationCode, licensee);
        } catch(InvalidLicenseException e) {
            failedAttempts++;
            // Failures from the 601st onward each wait one second before the exception is
            // rethrown: the 600th failure rethrows at once, the 601st after 1000 ms.
            if(failedAttempts > 600) {
                ThreadUtilities.sleep(1000);
            }
            throw e;
        }
    }
}
