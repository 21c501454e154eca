/*
 * Drives license activation: it shows the license-details dialog, carries out the registration
 * type the user picked on a background thread, and reports the outcome through a callback. A
 * static flag stops a second prompt while one is pending. Before a new type is registered, a
 * borrowed floating license must be returned. `applyLicense` is the license-code path. It sends
 * the code to the pluggable registrar, which is throttled after many failures. On a purchased
 * result it shows a success message, and it then offers to release the single-user key that was
 * active before. Static initialization forces the license implementation to initialise first, and
 * under tests it must not happen on the Swing thread.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.common.ProductInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.components.ProgressFrame;
import com.nordedex.geneious.publicapi.plugin.TestGeneious;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.flexnetactivation.Activation;

import java.awt.EventQueue;
import java.awt.Window;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class LicenseActivator {

    /**
     * Stays null until `setRegistrar` is called. `registerWithRetryDelay`, and so `applyLicense`,
     * call it directly and need it set first.
     */
    private static LicenseRegistrar registrar;

    /**
     * Set when a prompt is scheduled and cleared by a task queued afterwards. Calls to
     * `promptAndActivate` that find it set return without showing a dialog or invoking their
     * callback.
     */
    private static AtomicBoolean activationInProgress;
    /**
     * Counts rejected license codes across the life of the class. No success path shown here
     * resets it.
     */
    private static int failedAttempts;

    static {
        // Under tests, initialising from the event dispatch thread is rejected outright, after the
        // stack trace is printed.
        if(TestGeneious.isRunningTest() && EventQueue.isDispatchThread()) {
            RuntimeException e = new RuntimeException("Trying to initialize Registration from the Swing thread.  " +
                    "This will not end well.");
            e.printStackTrace();
            throw e;
        }
        // The license implementation is initialised before any state here is used, because every
        // path below queries it.
        GeneiousLicenseImplementation.makeSureInitialized();
        activationInProgress = new AtomicBoolean(false);
        failedAttempts = 0;
    }

    /**
     * Only static members, so instances are not allowed.
     */
    private LicenseActivator() { }

    public static void setRegistrar(LicenseRegistrar registrar) {
        LicenseActivator.registrar = registrar;
    }

    public interface LicenseRegistrar {
        /**
         * Implementations throw `InvalidLicenseException` to reject a code.
         * `registerWithRetryDelay` counts each such rejection.
         */
        void register(String productId, String licenseCode, boolean info) throws InvalidLicenseException;
    }

    public interface RegistrationCallback {
        /**
         * Called with the outcome of a selected registration type, or with `Canceled` when the
         * dialog is dismissed.
         */
        void onResult(RegistrationTypeOptionValue.RegistrationResult result);
    }

    /**
     * Activates the license based on user input.
     * @param owner The component to show the dialog on top of.
     * @param title The title to show on the license activation dialog
     * @param registrationValues The types of activation the user can choose.
     * @param callback A callback for when the activation has completed
     * @param requestedProductId The product Id of the requested license
     * @param dialogTitle the title of the requested product to display to the user
     */
    /**
     * Shows the licence dialog without waiting for the result. A plugin licence cannot come from
     * the Zalravio KeyServer, so that type is disabled when activating for a plugin only.
     */
    public static void activateLicense(JComponent owner, boolean activateForPluginOnly) {
        // The empty callback ignores the outcome. The null title, product id and dialog title mean
        // no specific plugin license is requested. The flag passed to `getAllTypes` is the
        // negation of `activateForPluginOnly`.
        activateLicenseAsync(owner, null, RegistrationTypeOptionValue.getAllTypes(!activateForPluginOnly), new RegistrationCallback() {
            public void onResult(RegistrationTypeOptionValue.RegistrationResult result) {
            }
        }, null, null);
    }

    public static void activateLicenseAsync(final JComponent owner, final String title, final List<RegistrationTypeOptionValue> registrationValues,
                                            final RegistrationCallback callback, final String requestedProductId, final String dialogTitle) {
        // The prompt is started from a new thread, so callers, including ones on the Swing thread,
        // return at once.
        new Thread("activate license") {
            @Override
            public void run() {
                promptAndActivate(new RegistrationOptions(owner, title, registrationValues), callback, requestedProductId, dialogTitle);
            }
        }.start();

    }

    private static void promptAndActivate(final RegistrationOptions options, final RegistrationCallback callback,
                                          final String requestedProductId, final String dialogTitle) {
        // This check-then-set is not atomic, so two threads arriving together could both pass it.
        if(activationInProgress.get()) {
            return;
        }
        activationInProgress.set(true);
        // Option dialogs must run on the Swing thread, so the dialog and the cancel callback are
        // queued there.
        SwingUtilities.invokeLater(() -> {
            if(Dialogs.showOptionsDialog(options, "Enter your License Details", true, options.getOwnerComponent())) {
                activateAfterCheck(options, callback, requestedProductId, dialogTitle);
            }
            else {
                callback.onResult(RegistrationTypeOptionValue.RegistrationResult.Canceled);
            }
        });
        // The reset is queued after the dialog task. The flag is therefore cleared once that task,
        // with its modal dialog, has run, and not while the prompt is still open.
        ThreadUtilities.invokeLater(() -> activationInProgress.set(false));
    }

    private static void activateAfterCheck(final RegistrationOptions options, final RegistrationCallback callback,
                                           final String requestedProductId, final String dialogTitle) {
        // Registration can block, for example on server calls or further dialogs, so it runs off
        // the Swing thread that accepted the dialog.
        new Thread("Activate License") {
            @Override
            public void run() {
                // If the user declines to return a borrowed license, or returning it fails,
                // nothing is registered and the callback is not called.
                if (returnBorrowedLicenseIfNeeded(options.getOwnerWindow())) {
                    RegistrationTypeOptionValue selectedType = options.getSelectedType();
                    // The chosen option object does the real registration, and its result goes
                    // straight to the caller's callback.
                    RegistrationTypeOptionValue.RegistrationResult result = selectedType.register(options, requestedProductId, dialogTitle);
                    callback.onResult(result);
                }
            }
        }.start();
    }

    private static boolean returnBorrowedLicenseIfNeeded(Window parent) {
        // Only a borrowed floating license blocks activation. Every other licensing method
        // proceeds at once.
        if (GeneiousLicenseImplementation.currentLicensingMethod() != LicensingMethod.Flexnet_borrowed) {
            return true;
        }
        if(Dialogs.showYesNoDialog("You must return your borrowed license before activating another license. " +
                "Do you want to return it now?", "Return Borrowed License", null, Dialogs.DialogIcon.QUESTION)) {
            return returnBorrowedLicense(parent);
        } else {
            return false;
        }
    }

    private static boolean returnBorrowedLicense(Window parent) {
        // The frame shows indeterminate progress while the return call blocks. The `finally` block
        // closes it even if the return throws.
        ProgressFrame progressFrame = new ProgressFrame("Returning Borrowed License", "Returning borrowed license", parent);
        progressFrame.setProgress(0.0);
        progressFrame.setIndeterminateProgress();
        try {
            return Activation.returnBorrowedLicense();
        } finally {
            progressFrame.setComplete();
        }
    }

    public static void applyLicense(String productId, String licenseCode, boolean info) throws InvalidLicenseException {
        // The previous single-user key is captured before registering, because a successful
        // registration changes which license is current.
        String keyToReleaseFromLastActivation = GeneiousLicenseImplementation.getKeyOfCurrentlyActivatedAndNotTrialFlexNetSingleUserLicense();
        // A rejected code throws out of this method here, so none of the dialogs below are shown
        // and no key is released.
        registerWithRetryDelay(productId, licenseCode, info);
        // When info is true, the success dialog and the Zalravio preference change are both
        // skipped.
        if (GeneiousLicenseImplementation.isCurrentPurchasedLicense() && !info) {
            if(!TestGeneious.isRunningTest()) {
                LicenseDialogs.showInfoDialog(successMessage("registration"), "Success");
            }
            // Switching the preference to the application's own method only happens when the
            // previous preference was the key-server method.
            if (LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Zalravio) {
                GeneiousLicenseImplementation.setPreferredLicensingMethod(LicensingMethod.Geneious);
            }
        }

        // Applies whether or not `info` was set. Declining the confirmation keeps the old key
        // activated.
        if(keyToReleaseFromLastActivation != null) {
            if(LicenseDialogs.confirmReleaseLicense()) {
                ProgressFrame progressFrame = new ProgressFrame("Releasing License", "Releasing license");
                progressFrame.setIndeterminateProgress();
                // Returns just the one earlier key. The frame is completed afterwards, but not in
                // a `finally` block, so a throw here would leave it open.
                Activation.returnLicenses(Collections.singletonList(keyToReleaseFromLastActivation), false, true);
                progressFrame.setComplete();
            }
        }
    }

    /**
     * For example, "registration" yields "Your registration was successful.", followed by a space
     * and the purchase text when one exists.
     */
    static String successMessage(String registration) {
        String successMessage = "Your " + registration + " was successful.";
        String purchaseMessage = getPurchaseMessage();
        return purchaseMessage != null ? successMessage + " " + purchaseMessage : successMessage;
    }

    public static String getPurchaseMessage() {
        String purchaseMessage = null;
        // A non-null message means the license fails only because the higher edition is needed.
        // The purchase sentence appends the licensed product name and the purchase page URL to it.
        String noUltraMessage = GeneiousLicenseImplementation.getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(true);
        if (noUltraMessage != null) {
            purchaseMessage = noUltraMessage + ". You can purchase a license for " + ProductInfo.getLicensedProductName() +
                    " online at " + AppBuild.Website.getUrl(AppBuild.Website.getPurchasePage()) + ".";
        }
        return purchaseMessage;
    }

    public static void registerWithRetryDelay(String productID, String licenseCode, boolean info) throws InvalidLicenseException {
        try {
            registrar.register(productID, licenseCode, info);
        }
        catch (InvalidLicenseException e) {
            // The delay is applied before rethrowing. Callers still see the original exception,
            // just later.
            failedAttempts++;
            // slow down repeated failed attempts
            if(failedAttempts > 600) {
                ThreadUtilities.sleep(1000);
            }
            throw e;
        }
    }
}
