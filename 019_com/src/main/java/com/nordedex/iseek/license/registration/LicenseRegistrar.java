/*
 * Opens the registration dialog on the Swing event thread under a window derived from a caller's
 * component, and checks the keys that dialog submits. Checking goes through a pluggable
 * LicenseValidator that must be installed with setValidator before any key is submitted; a
 * rejected key raises InvalidLicenseException, which registerKey turns into a message dialog and a
 * false result. A process-wide count of failures adds a one-second pause to every failure after
 * the 600th. Loading this class first initializes the license implementation.
 */
package com.nordedex.iseek.license.registration;

import com.nordedex.geneious.common.Program;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.InvalidLicenseException;
import com.nordedex.iseek.license.LicenseDialogs;
import com.nordedex.iseek.license.LicenseTypeIssuedByGeneious;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.text.DateFormat;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class LicenseRegistrar {

    public static interface LicenseValidator {
        public void validate(String licenseKey, String userName) throws InvalidLicenseException;
    }

    /**
     * Null until setValidator is called; checkKey calls it without a null check.
     */
    private static LicenseValidator validator;

    static {
        // Runs once when this class is first used, so the license implementation is set up before
        // any registration method here runs.
        GeneiousLicenseImplementation.initialize();
    }

    /**
     * Shared by every dialog for the life of the process and never reset, so once the threshold is
     * passed the slowdown stays in effect.
     */
    private static int failedAttempts = 0;

    public static void setValidator(LicenseValidator v) {
        validator = v;
    }

    /**
     * The license-changed notification fires only when the license was applied, so listeners hear
     * nothing about a failed attempt.
     */
    public static boolean registerLicense(LicenseTypeIssuedByGeneious license) {
        boolean result = GeneiousLicenseImplementation.applyLicense(license);
        if(result) {
            GeneiousLicenseImplementation.fireLicenseChanged();
        }
        return result;
    }

    /**
     * Ensures openDialog runs on the Swing event thread: directly when already on it, otherwise
     * queued with invokeLater.
     */
    public static void showRegistrationDialog(final Container parent) {
        if(SwingUtilities.isEventDispatchThread()) {
            openDialog(parent);
        }
        else {
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    openDialog(parent);
                }
            });
        }
    }

    private static void openDialog(Container parent) {
        Window owningWindow = getWindowFor(parent);
        showDialogOnWindow(owningWindow);
    }

    private static void showDialogOnWindow(final Window owningWindow) {
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                createDialog(owningWindow).setVisible(true);
            }
        });
    }

    /**
     * Any owner that is not a Frame, including null, goes through the Dialog constructor; casting
     * null to Dialog succeeds.
     */
    private static LicenseKeyDialog createDialog(Window owningWindow) {
        return owningWindow instanceof Frame ?
            new LicenseKeyDialog((Frame)owningWindow) :
            new LicenseKeyDialog((Dialog) owningWindow);
    }

    /**
     * A JComponent not yet placed in a window has no top-level ancestor, so that branch can yield
     * null; any other container, or a null argument, falls back to the main frame.
     */
    private static Window getWindowFor(Container component) {
        Window w;
        if(component instanceof Window) {
            w = (Window) component;
        }
        else
        if(component instanceof JComponent) {
            w = (Window)((JComponent)component).getTopLevelAncestor();
        }
        else {
            w = GuiUtilities.getMainFrame();
        }
        return w;
    }

    /**
     * Returns true whenever the validator accepts the key, even if the license is not then
     * reported valid; the success message appears only when isLicenseValid also holds.
     */
    static boolean registerKey(String licenseKey, String userName) {
        try{
            checkKey(licenseKey, userName);
            if(GeneiousLicenseImplementation.isLicenseValid()) {
                LicenseDialogs.showMessage(successMessage(), "Success");
            }
            return true;
        }catch(InvalidLicenseException iae) {
            // The exception's flag picks both icon and title together, so a rejection can be shown
            // as an error or as plain information.
            Dialogs.DialogIcon icon = iae.isUseErrorIcon() ?
                    Dialogs.DialogIcon.ERROR : Dialogs.DialogIcon.INFORMATION;
            String title = iae.isUseErrorIcon() ? "License Error" : "License Information";
            Dialogs.showMessageDialog(iae.getMessage(), title, null, icon);
        }
        return false;
    }

    private static String successMessage(){
        final String thanks = "Your registration was successful.";
        final String message;
        // When the upgrade period has expired, the message names the cutoff date in the default
        // locale's short date format and explains that later releases need a paid upgrade.
        if(GeneiousLicenseImplementation.isUpgradePeriodExpired()) {
            String endDate = DateFormat.getDateInstance(DateFormat.SHORT).format(GeneiousLicenseImplementation.getUpgradeExpiryDate());
            String programNameSuffix = License.proVersionSuffix();
            message = thanks + " However, your license only includes free " + programNameSuffix + " upgrades " +
                    "to versions of " + Program.name() + " released before " + endDate + ". " + "To unlock " +
                    programNameSuffix + " features again, you can purchase a " + programNameSuffix + " upgrade " +
                    "for a fraction of the normal license cost.";
        }
        else {
            message = thanks + "\nThank you for purchasing " + License.proVersionName() + ".";
        }
        return message;
    }

    /**
     * Every rejection is counted and then rethrown unchanged; the pause only delays the caller and
     * never changes the outcome.
     */
    static void checkKey(String licenseKey, String userEmail) throws InvalidLicenseException {
        try {
            validator.validate(licenseKey, userEmail);
        }
        catch (InvalidLicenseException iae) {
            failedAttempts ++;
            // The 601st and each later failure sleep one second before the exception is rethrown.
            if (failedAttempts > 600) {
                // After many failed attempts, slow down each further attempt
                ThreadUtilities.sleep(1000);
            }
            throw iae;
        }
    }
}
