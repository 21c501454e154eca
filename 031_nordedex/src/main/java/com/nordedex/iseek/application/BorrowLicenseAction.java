/*
 * Menu toggle that borrows a license when checked and returns it when unchecked, then sets the
 * shared borrow toggle held by LicenseMenuActions to match what actually happened rather than what
 * the user clicked.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.geneious.publicapi.plugin.GeneiousActionOptions;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.iseek.license.flexnetactivation.Borrowing;

import java.awt.event.ActionEvent;

@SuppressWarnings({"FieldCanBeLocal"})
class BorrowLicenseAction extends GeneiousAction.ToggleAction {
    final LicenseMenuActions menuActions;
        BorrowLicenseAction(LicenseMenuActions menuActions, GeneiousActionOptions options) {
            super(options);
            this.menuActions = menuActions;
        }

        public void actionToggled(ActionEvent e, final boolean selected) {
            // The toggle state follows the result of borrowing or returning
            ThreadUtilities.invokeNowOrLater(new Runnable() {
                public void run() {
                    if (!selected) {
                        // A failed return means the license is still borrowed, so returnLicense()
                        // giving false turns the toggle back on.
                        menuActions.borrowAction.setSelected(!Borrowing.returnLicense());
                    } else {
                        menuActions.borrowAction.setSelected(Borrowing.borrowLicense());
                    }
                }
            });
        }
    }
