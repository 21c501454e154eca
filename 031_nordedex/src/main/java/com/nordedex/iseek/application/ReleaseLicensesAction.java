/*
 * Menu action that asks LicenseMenuActions which kind of release applies, then starts a floating
 * or local release thread, or says that no license can be released.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;

import java.awt.event.ActionEvent;

class ReleaseLicensesAction extends GeneiousAction {
    final LicenseMenuActions menuActions;
        ReleaseLicensesAction(LicenseMenuActions menuActions, String name, String description) {
            super(name, description);
            this.menuActions = menuActions;
        }

        public void actionPerformed(ActionEvent e) {
            Boolean releaseMethod = LicenseMenuActions.canReleaseLicense();
            if(releaseMethod == null) {
                Dialogs.showMessageDialog("You are not using a license which can be released.", "No Releasable License");
            } else if(releaseMethod) {
                new FloatingLicenseReleaseThread(this).start();
            } else {
                // A local release first asks the user to confirm, unless both the server check and
                // the local check pass; answering no returns without starting the release thread.
                if(!(LicenseMenuActions.usesFlexnetServer() && LicenseMenuActions.usesFlexnetLocal()) && !Dialogs.showYesNoDialog("Licenses can only be released twice every six months. Do you want to continue?", "Release Licenses", null, Dialogs.DialogIcon.QUESTION)) {
                    return;
                }
                new LocalLicenseReleaseThread(this).start();
            }
        }
    }
