package com.nordedex.iseek.license.registration;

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
import com.nordedex.utilities.Utils;

import java.awt.EventQueue;
import java.awt.Window;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;

/**
 * Methods for handling the Registration of Geneious and plugins
 */
public class RegistrationManager {
    private static LicenseActivator activator;

    static {
        // In tests, loading this class on the Swing thread fails fast, because initialisation may
        // block on network or dialogs.
        if(TestGeneious.isRunningTest() && EventQueue.isDispatchThread()) {
            RuntimeException runtimeException = new RuntimeException("Trying to initialize Registration from the Swing thread.  This will not end well.");
            runtimeException.printStackTrace();
            throw runtimeException;
        }

        GeneiousLicenseImplementation.makeSureInitialized();
    }

    private RegistrationManager() {}

    public static void setActivator(LicenseActivator licenseActivator) {
        RegistrationManager.activator = licenseActivator;
    }

    /**
     * Show the license activation dialogue
     * @param message An optional message to show above the license key entry field
     * @param types The allowed registration methods. If only one type is supplied, then that is how the user will
     * register. If multiple types are supplied, the user can choose between them.
     * @param callback called when the activation finishes or is canceled.
     * @param featureID The feature that the user wants to be able to use. This should usually be the Plugin ID. This should be null if the application itself will be unlocked
     * @param featureDisplayName The user friendly name of the feature. Should be an empty string if featureID is null.
     */
    public static void startActivation(final JComponent component, final String message, final List<RegistrationTypeOptionValue> types, final RegistrationCallback callback, String featureID, String featureDisplayName) {
        boolean requestEmail = Utils.shouldRequestEmail();
        new ActivationRequestThread("activate license", component, message, types, requestEmail, featureID, featureDisplayName, callback).start();
    }

    /**
     * Guards against opening a second activation dialog while one is pending.
     */
    static AtomicBoolean activationInProgress = new AtomicBoolean(false);

    /**
     * Check if the user can activate a new license. Ask them to return a borrowed license if they have one
     * @param window Owner window for the popup dialog
     * @return True if the caller can now proceed to activate a license. False if the user cancelled the operation
     */
    static boolean confirmReturnBorrowed(Window window) {
        // A new activation is only blocked when the current license is a borrowed one.
        if(GeneiousLicenseImplementation.currentLicensingMethod() != LicensingMethod.Flexnet_borrowed) {
            return true;
        }
        if(Dialogs.showYesNoDialog("You must return your borrowed license before activating another license. Do you want to return it now?", "Return Borrowed License", null, Dialogs.DialogIcon.QUESTION)) {
            return releaseBorrowedLicense(window);
        }
        return false;
    }

    /**
     * Release the local license
     * @param window owner frame for any progress dialogs
     * @return True if the license was released successfully. False if there was a problem.
     */
    private static boolean releaseBorrowedLicense(Window window) {
        ProgressFrame frame = new ProgressFrame("Returning Borrowed License", "Returning borrowed license", window);
        // The progress stays indeterminate while the return call runs, and finally closes the
        // frame even if the call throws.
        frame.setProgress(0.0);
        frame.setIndeterminateProgress();
        try {
            return Activation.returnBorrowedLicense();
        } finally {
            frame.setComplete();
        }
    }

    /** Call this method to activate a given license key. This should only be called on a background thread as it may cause network or GUI activity to happen */
    public static void activateLicense(final String licenseKey, boolean silent) throws InvalidLicenseException {
        // The old key is read before activating, because activation changes the current license.
        final String oldLicenseKey = GeneiousLicenseImplementation.getKeyOfCurrentlyActivatedAndNotTrialFlexNetSingleUserLicense();

        //A previously activated single user license may be released once the new key has been activated.
        RegistrationManager.invokeActivator(licenseKey, silent);
        if(GeneiousLicenseImplementation.isCurrentPurchasedLicense() && !silent) {
            if (!TestGeneious.isRunningTest()) {
                LicenseDialogs.showInfoDialog(successMessage("registration"), "Success");
            }
            // After a purchased license is activated, the preference moves away from Zalravio so
            // that the new license is used.
            if(LicensingMethod.getPreferredLicensingMethod() == LicensingMethod.Zalravio) {
                GeneiousLicenseImplementation.setPreferredLicensingMethod(LicensingMethod.Geneious);
            }
        }
        // The old single-user key is released only after the new one has activated and the user
        // agrees. A failed activation throws before this point, so the old key is kept.
        if(oldLicenseKey != null && LicenseDialogs.confirmReleaseLicense()) {
            ProgressFrame progress = new ProgressFrame("Releasing License", "Releasing license");
            progress.setIndeterminateProgress();
            Activation.returnLicenses(Collections.singletonList(oldLicenseKey), false, true);
            progress.setComplete();
        }
    }

    /**
     * @param subject The activity that was successful (e.g. registration, renewal)
     * @return A standard success message for a given operation.  This will include a message for Ultra if required
     */
    static String successMessage(String subject) {
        final String notFullInstallMessage = ultraVersionMessage();
        String successMessage = "Your " + subject + " was successful.";
        if(notFullInstallMessage != null) {
            successMessage += " " + notFullInstallMessage;
        }
        return successMessage;
    }

    /**
     * @return A message saying that the license is unavailable only because of the Ultra version, with where to
     * purchase one, or null if that does not apply.
     */
    public static String ultraVersionMessage() {
        final String licenseUnavailablePurelyBecauseOfTheUltraVersionMessage = GeneiousLicenseImplementation.getLicenseUnavailablePurelyBecauseOfTheUltraVersionMessage(true);
        if(licenseUnavailablePurelyBecauseOfTheUltraVersionMessage != null) {
            return licenseUnavailablePurelyBecauseOfTheUltraVersionMessage +
                        ". You can purchase a license for " + ProductInfo.getFullProductName() + " online at " +
                        ProductInfo.Links.toUrl(ProductInfo.Links.purchasePage()) + ".";
        }
        return null;
    }

    /**
     * activator must be set through setActivator before this is called, otherwise it throws
     * NullPointerException.
     */
    public static void invokeActivator(String licenseKey, boolean silent) throws InvalidLicenseException {
        try {
            activator.activate(licenseKey, silent);
        } catch (InvalidLicenseException e) {
            // Failed attempts are counted for the whole process and never reset. After 600
            // failures, each further failure waits one second before rethrowing.
            failedAttempts++;
            if(failedAttempts > 600) {  //slow down after this many failed attempts
                ThreadUtilities.sleep(1000);
            }
            throw e;
        }
    }

    private static int failedAttempts = 0;

    /** Interface to be implemented by the class that can activate the current license */
    public interface LicenseActivator {
        void activate(String licenseKey, boolean silent) throws InvalidLicenseException;
    }

    /** 
     * This callback will be invoked after registration is completed. It may occur on a background thread
     */
    public interface RegistrationCallback {
        void registrationFinished(RegistrationTypeOptionValue.RegistrationResult result);
    }

}
