/*
 * Builds the license-related Help menu actions and keeps their enabled and selected state in step
 * with the current license. addActions registers the actions with a MenuManager, and adds the
 * feature-restriction toggle only in development builds. registerLicenseListener wires up the
 * state: it subscribes to license type changes and runs the listener once straight away. Two
 * actions are static and shared by every instance, while the rest belong to one instance; the
 * release action also holds a reference back to this object.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.AppBuild;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.ChangeCounter;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.ProStatus;
import com.nordedex.iseek.license.LicensingMethod;
import com.nordedex.iseek.license.flexnetactivation.Borrowing;
import com.nordedex.iseek.license.registration.LicenseActivator;
import com.nordedex.iseek.license.registration.RegistrationTypeOptionValue;
import com.nordedex.utilities.Utils;

import java.awt.event.ActionEvent;

import org.virion.jam.util.SimpleListener;

/**
 * Responsible for adding all license related menu actions to Geneious
 */
public class LicenseActions {
    void addActions(MenuManager actionRegistry) {
        actionRegistry.addAction(buyOnlineAction);
        actionRegistry.addAction(activateLicenseAction);
        actionRegistry.addAction(installFlexnetAction);
        actionRegistry.addAction(releaseLicenseAction);
        actionRegistry.addAction(borrowFloatingAction);
        if (AppBuild.isDevBuild()) {
            actionRegistry.addAction(temporaryRestrictAction);
        }
    }

    /**
     * Static, so every LicenseActions instance registers this same action object.
     */
    private static GeneiousAction installFlexnetAction = new InstallFlexnetAction("Install FLEXnet", null, true, null);
    private static String activateLicenseName() {
        return "Activate License...";
    }
    private static GeneiousAction activateLicenseAction = new GeneiousAction(activateLicenseName(), "Activate a license key that you have purchased or connect to a floating license server.") {
        public void actionPerformed(ActionEvent e) {
            // A trial is offered only to users without a pro license while ChangeCounter reports
            // it is below its limit; otherwise message stays null and the activation dialog shows
            // no trial invitation.
            boolean canTrial = !License.isProVersion() && ChangeCounter.isCounterBelowLimit();
            String message = !canTrial ? null : "<html>Want to trial " + Geneious.getName() + "? <a href=\"" + ChangeCounter.getTrialUrl() + "\">Register online</a> and we'll email you a license to paste in below:</html>";
            // Activation is started asynchronously with a callback that ignores its result, so
            // this handler returns without waiting.
            LicenseActivator.activateLicenseAsync(null, message, RegistrationTypeOptionValue.getAllTypes(true), new LicenseActivator.RegistrationCallback() {
                public void onResult(RegistrationTypeOptionValue.RegistrationResult result) {}
            }, null, null);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.13);

    /**
     * The buy URL serves both as the action's description text and as the page opened when the
     * action is invoked.
     */
    private GeneiousAction buyOnlineAction = new GeneiousAction("Buy Online...", AppBuild.Urls.getBuyUrl().toString()) {
        public void actionPerformed(ActionEvent e) {
            SystemUtilities.openUrl(AppBuild.Urls.getBuyUrl());
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.27);

    private GeneiousAction releaseLicenseAction = new ReleaseLicenseAction(this, "Release License(s)","Release your licenses (including any plugin licenses) so that they can be used on another computer")
            .setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.19);

    final GeneiousAction.ToggleAction borrowFloatingAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Borrow Floating License", "Borrow a floating license from the license server. This means you can take the license off-site but others will not be able to use the license until you return it.").setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.17)){
        public void actionToggled(ActionEvent e, final boolean isSelected) {
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    // The label changes only when the borrow or return call reports success, so a
                    // failed attempt keeps the old label; the selected state is not touched here
                    // but set by the license listener from the licensing method.
                    if(!isSelected) {
                        if (Borrowing.returnBorrowedLicense()) {
                            borrowFloatingAction.setName("Borrow Floating License");
                        }
                    } else {
                        boolean borrowed = Borrowing.borrowLicense();
                        if (borrowed) {
                            borrowFloatingAction.setName("Return Borrowed License");
                        }
                    }
                }
            });
        }
    };

    private final GeneiousAction.ToggleAction temporaryRestrictAction = new GeneiousAction.ToggleAction(new GeneiousActionOptions("Temporarily Restrict Features (dev only)", "Pretend you don't have a license for a little while (features will be " + License.restrictedName(false) + ").").setMainMenuLocation(GeneiousActionOptions.MainMenu.Help, 0.29)) {
        public void actionToggled(ActionEvent e, boolean isSelected) {
            // Reads isSelected() from the action itself rather than the parameter; selecting the
            // toggle makes the license implementation inactive, and clearing it reactivates it.
            GeneiousLicenseImplementation.setActive(!isSelected());
        }
    };

    void  registerLicenseListener() {
        // A pro user starts with the restriction toggle cleared before the listener applies the
        // rest of the state.
        if(License.isProVersion())   {
            temporaryRestrictAction.setSelected(false);
        }
        SimpleListener listener = new SimpleListener() {
            public void objectChanged() {
                // License change notifications and the direct call at the end must both arrive on
                // the event dispatch thread, or this assertion trips.
                Utils.assertIsDispatchThread();
                // Borrowing is offered only while the licensing method involves the floating
                // license server, whether in use, borrowed, queueing or waiting. The toggle shows
                // as selected only when the license is already borrowed.
                borrowFloatingAction.setEnabled(GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Flexnet_server ||
                        GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Flexnet_borrowed ||
                        GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Geneious_queueing_for_flexnet ||
                        GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Geneious_waiting_for_flexnet);
                borrowFloatingAction.setSelected(GeneiousLicenseImplementation.currentLicensingMethod() == LicensingMethod.Flexnet_borrowed);

                ProStatus status = GeneiousLicenseImplementation.getCurrentProStatus();
                // For example, UserDeactivatedPro leaves the toggle selected and enabled so the
                // user can clear it and get pro features back, while ForcedDeactivatedPro shows it
                // selected but locked; a status not listed leaves the toggle untouched.
                switch(status)   {
                    case ForcedDeactivatedPro:
                        temporaryRestrictAction.setSelected(true);
                        temporaryRestrictAction.setEnabled(false);
                        break;
                    case UserDeactivatedPro:
                        temporaryRestrictAction.setSelected(true);
                        temporaryRestrictAction.setEnabled(true);
                        break;
                    // Expired and Standard keep the current selection and only disable the
                    // toggle.
                    case Expired:
                        temporaryRestrictAction.setEnabled(false);
                        break;
                    case Pro:
                        temporaryRestrictAction.setSelected(false);
                        temporaryRestrictAction.setEnabled(true);
                        break;
                    case Standard:
                        temporaryRestrictAction.setEnabled(false);
                        break;
                }
            }
        };
        License.addLicenseTypeChangeListener(listener);
        // Runs once immediately so the actions match the current license without waiting for the
        // first change event.
        listener.objectChanged();
    }
}
