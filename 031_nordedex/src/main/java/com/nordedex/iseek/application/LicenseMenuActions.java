/*
 * Builds the Pro menu's license actions and keeps their enabled and checked states in step with
 * the current licensing method and Pro status. The actions are fields; addActions hands them to an
 * ActionMenuManager, and addLicenseListener registers a listener that refreshes them on each
 * license type change and once right away. The activate action and its plugin flag are static, so
 * setPluginLicense can rename that action without an instance. canReleaseLicense picks floating or
 * local release, sometimes by asking the user, and ReleaseLicensesAction acts on the answer.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.plugin.Options;
import com.nordedex.geneious.publicapi.utilities.GuiUtilities;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseMessages;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.PluginLicenseManager;
import com.nordedex.iseek.license.ProStatus;
import com.nordedex.iseek.license.registration.LicenseActivator;
import com.nordedex.utilities.SettingsFlusher;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.JComponent;

import org.virion.jam.util.SimpleListener;

public class LicenseMenuActions {

    /**
     * Declared before activateAction, so it already holds false when that field's initializer
     * calls getActivateTitle.
     */
    private static boolean pluginLicense = false;

    /**
     * Adds this classes license actions to the ActionMenuManager.
     */
    void addActions(ActionMenuManager actionMenuManager) {
        actionMenuManager.addAction(checkPricesAction);
        actionMenuManager.addAction(compareFeaturesAction);

        actionMenuManager.addAction(activateAction);
        actionMenuManager.addAction(installFlexnetAction);
        actionMenuManager.addAction(releaseAction);
        actionMenuManager.addAction(borrowAction);
        actionMenuManager.addAction(disableProAction);
        actionMenuManager.addAction(trialAction);
    }

    /**
     * The license listener enables this action only while GeneiousLicenseImplementation reports
     * eligibility for a trial.
     */
    private final GeneiousAction trialAction = new GeneiousAction(new GeneiousActionOptions("Start " + License.proVersionSuffix() + " Trial...").setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro)) {
        public void actionPerformed(ActionEvent e) {
            LicenseMessages.showTrialDialog("Start Pro Trial", null, "Cancel");
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.01);

    /**
     * Passes this instance in so the install action can reach the other menu actions.
     */
    private GeneiousAction installFlexnetAction = new InstallFlexnetAction(this, "Install FLEXnet", "The FLEXnet Licensing Service is required to activate a Geneious license. Requires administrator rights on this machine.").setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.02);

    /**
     * Sets whether the activate action should also offer plugin activation.
     *
     * @param plugin Indicates if plugin licenses can be activated
     */
    public static void setPluginLicense(boolean plugin) {
        // The flag is set before the rename is queued, so the runnable reads the new value when
        // building the title.
        pluginLicense = plugin;
        ThreadUtilities.invokeNowOrLater(new Runnable() {
            public void run() {
                activateAction.setName(getActivateTitle());
            }
        });
    }

    private static String getActivateTitle() {
        // With pluginLicense true this gives "Activate " + pro name + " or Plugin..."; with false,
        // "Activate " + pro name + "...".
        return "Activate " + License.proVersionName() + (pluginLicense ? " or Plugin..." : "...");
    }

    /**
     * Static so the static setPluginLicense can rename it; the activation dialog is opened with a
     * null parent component.
     */
    private static GeneiousAction activateAction = new GeneiousAction(getActivateTitle(), "A license allows you to use " + BuildInfo.getApplicationName() +
            " commercially, or unlocks the " + License.proVersionSuffix() + " features.") {
        public void actionPerformed(ActionEvent e) {
            LicenseActivator.showActivationDialog((JComponent) null, true);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.015);


    private GeneiousAction checkPricesAction = new GeneiousAction("Check Prices and Purchase a License...", BuildInfo.links.getPurchaseUrl() + " - Get more features, use " +
            BuildInfo.getApplicationName() + " commercially and support our development. This requires an Internet connection.") {
        public void actionPerformed(ActionEvent e) {
            SystemUtilities.openUrl(BuildInfo.links.getPurchaseUrl());
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.95);

    private static class ReleaseOptions extends Options {
        /**
         * The static option values below are set when the class initializes, before any instance
         * exists, so this initializer can use them even though they are declared later.
         */
        private RadioOption<OptionValue> releaseChoice = addRadioOption("whatToRelease", "Release:",
                Arrays.asList(floatingValue, localValue),
                floatingValue, Alignment.VERTICAL_ALIGN);

        private static final OptionValue floatingValue = new OptionValue("floating", "Connection to license server");
        private static final OptionValue localValue = new OptionValue("local", "Licenses activated locally on this computer");

        ReleaseOptions() {
        }

        boolean isFloating() {
            // True only when the user left or set the choice on the floating value; the local
            // value gives false.
            return releaseChoice.getValue().equals(floatingValue);
        }
    }

    static boolean usesFlexnetServer() {
        return GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Flexnet_server;
    }

    static boolean usesFlexnetLocal() {
        // Also true when PluginLicenseManager.release() returns true, even if the main licensing
        // method is not local FLEXnet.
        return GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Flexnet_local || PluginLicenseManager.release();
    }

    private static boolean usesZalravio() {
        return GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Zalravio;
    }

    /**
     * @return True for floating licenses. False for local licenses. Null if not applicable.
     */
    @SuppressWarnings({"SimplifiableIfStatement"})
    static Boolean canReleaseLicense() {
        // Local only returns false without asking. Local together with server or Zalravio shows a
        // modal dialog and returns the choice (true for floating). Server or Zalravio alone
        // returns true. Anything else returns null. Because the licensing method holds a single
        // value, the mixed case happens only when PluginLicenseManager.release() is true while the
        // method is server or Zalravio.
        if (usesFlexnetLocal()) {
            if (!usesFlexnetServer() && !usesZalravio()) {
                return false;
            } else {
                ReleaseOptions release = new ReleaseOptions();
                Dialogs.showOptionsDialog(release, "Release", true);
                return release.isFloating();
            }
        } else if (usesFlexnetServer() || usesZalravio()) {
            return true;
        }

        return null;
    }

    private GeneiousAction releaseAction = new ReleaseLicensesAction(this, "Release Licenses", "Release your licenses (including any plugin licenses) " +
            "so that they can be used on another computer").setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.21);

    /**
     * Package-visible and final so BorrowLicenseAction can set its checked state after borrowing
     * or returning.
     */
    final GeneiousAction.ToggleAction borrowAction = new BorrowLicenseAction(this, new GeneiousActionOptions("Borrow", "Borrow a license from the license server")
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.21));

    private GeneiousAction compareFeaturesAction = new GeneiousAction("Compare Features", "Discover the benefits of " + License.proVersionName()) {
        public void actionPerformed(ActionEvent e) {
            SystemUtilities.openUrl(BuildInfo.links.getFeatureComparisonUrl(), GuiUtilities.getMainFrame());
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.96);

    private final GeneiousAction.ToggleAction disableProAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Temporarily Disable " + License.proVersionSuffix() + " Features", "When checked, disables the " + License.proVersionSuffix() + "-only features of " +
            BuildInfo.getApplicationName() + " even if your license permits them.").setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.97)) {
        public void actionToggled(ActionEvent e, boolean isSelected) {
            // A checked toggle means Pro features are off, so setActive receives the inverse of
            // the toggle's state.
            GeneiousLicenseImplementation.setActive(!isSelected());
        }
    };

    void addLicenseListener() {
        // Clears the disable toggle up front when Pro is in effect; the listener's first run then
        // sets it from the Pro status.
        if (License.isProVersion()) {
            disableProAction.setSelected(false);
        }
        SimpleListener exportEnablingListener = new SimpleListener() {
            public void objectChanged() {
                // Settings are flushed on every license change, before any menu state is
                // recomputed.
                SettingsFlusher.flush();

                trialAction.setEnabled(GeneiousLicenseImplementation.isEligibleForTrial());

                // Borrowing is offered only while using a FLEXnet server, while a license is
                // already borrowed, or while queueing or waiting for FLEXnet.
                borrowAction.setEnabled(GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Flexnet_server ||
                        GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Flexnet_borrowed ||
                        GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Geneious_queueing_for_flexnet ||
                        GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Geneious_waiting_for_flexnet);
                // Checked exactly when the current method is Flexnet_borrowed, so the toggle shows
                // a borrow as active whatever path set it.
                borrowAction.setSelected(GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Flexnet_borrowed);

                ProStatus currentProStatus = GeneiousLicenseImplementation.getCurrentProStatus();
                // Forced deactivation locks the toggle checked and disabled. Expired and Standard
                // only disable it and keep its previous checked state.
                switch (currentProStatus) {
                    case ForcedDeactivatedPro:
                        disableProAction.setSelected(true);
                        disableProAction.setEnabled(false);
                        break;
                    case UserDeactivatedPro:
                        disableProAction.setSelected(true);
                        disableProAction.setEnabled(true);
                        break;
                    case Expired:
                        disableProAction.setEnabled(false);
                        break;
                    case Pro:
                        disableProAction.setSelected(false);
                        disableProAction.setEnabled(true);
                        break;
                    case Standard:
                        disableProAction.setEnabled(false);
                        break;
                }
            }
        };
        License.addLicenseTypeChangeListener(exportEnablingListener);
        // Called once directly so the actions match the license state at registration, not only
        // after the first change.
        exportEnablingListener.objectChanged();
    }
}
