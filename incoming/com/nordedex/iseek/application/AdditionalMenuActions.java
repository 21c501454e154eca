/*
 * Three licence actions for the Pro menu of the main menu; the numbers passed to
 * setMainMenuLocation set where each one goes in that menu. initialise keeps the trial action's
 * enabled state in step with the licence type, and addActions hands all three actions to a
 * MainMenuManager.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.common.BuildInfo;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.plugin.License;
import com.nordedex.geneious.publicapi.utilities.SystemUtilities;
import com.nordedex.iseek.license.GeneiousLicenseImplementation;
import com.nordedex.iseek.license.LicenseMessages;
import com.nordedex.iseek.license.registration.RegistrationManager;

import java.awt.event.ActionEvent;

import org.virion.jam.util.SimpleListener;

/**
 * The licence actions of the main menu: activating a licence, starting a trial and buying a
 * licence.
 */
class AdditionalMenuActions {
    private final GeneiousAction activateAction = new GeneiousAction("Activate License...",
            "A license allows you to use " + BuildInfo.getProductName() + " commercially, or unlocks the " + License.proVersionSuffix() + " features.") {
        public void actionPerformed(ActionEvent e) {
            // The whole activation dialog and its outcome are handled by RegistrationManager; the
            // action only starts it.
            RegistrationManager.activateInteractively(null, true);
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.015);

    private final GeneiousAction trialAction = new GeneiousAction("Start " + License.proVersionSuffix() + " Trial...",
            "Try the " + License.proVersionSuffix() + " features for a limited time") {
        public void actionPerformed(ActionEvent e) {
            // Eligibility is checked again at click time, so the trial offer is shown only if a
            // trial can still be started; otherwise the click does nothing.
            if (GeneiousLicenseImplementation.isEligibleForTrial()) {
                LicenseMessages.showTrialOffer("Start " + License.proVersionSuffix() + " Trial", null, "Cancel");
            }
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.01);

    private final GeneiousAction purchaseAction = new GeneiousAction("Check Prices and Purchase a License...",
            "Get more features and use " + BuildInfo.getProductName() + " commercially. This requires an Internet connection.") {
        public void actionPerformed(ActionEvent e) {
            SystemUtilities.openUrl(BuildInfo.purchaseSite.getUrl());
        }
    }.setMainMenuLocation(GeneiousActionOptions.MainMenu.Pro, 0.95);

    /**
     * Keeps the trial action enabled only while a trial can be started.
     */
    void initialise() {
        // The listener runs on each later change of licence type, so the trial action is switched
        // off once a trial can no longer be started.
        License.addLicenseTypeChangeListener(new SimpleListener() {
            public void objectChanged() {
                trialAction.setEnabled(GeneiousLicenseImplementation.isEligibleForTrial());
            }
        });
        // The listener only reacts to later changes, so the current state is applied once here;
        // without this line the action would keep its default state until the first licence
        // change.
        trialAction.setEnabled(GeneiousLicenseImplementation.isEligibleForTrial());
    }

    void addActions(MainMenuManager menuManager) {
        menuManager.addAction(purchaseAction);
        menuManager.addAction(activateAction);
        menuManager.addAction(trialAction);
    }
}
