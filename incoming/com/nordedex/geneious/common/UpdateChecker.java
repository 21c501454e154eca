package com.nordedex.geneious.common;

import com.nordedex.geneious.publicapi.components.Dialogs;

import javax.swing.JDialog;

/**
 * Checking for newer versions of the program. This program does not contact the vendor's server, so a
 * check started by the user only reports the version that is running.
 */
public final class UpdateChecker {
    private UpdateChecker() {
    }

    /**
     * @return whether the running version is a beta
     */
    public static boolean isBetaBuild() {
        return VersionChecks.isBeta();
    }

    /**
     * @param parent      the window to show messages over
     * @param interactive whether the user asked for the check, so that its outcome is shown
     * @param background  whether the check runs without holding up the user
     */
    public static void checkForUpdates(JDialog parent, boolean interactive, boolean background) {
        if (interactive) {
            Dialogs.showMessageDialog("You are running " + Program.nameAndVersion() + ".\n\n"
                    + "Checking online for newer versions is not available in this installation.",
                    "Check for Updates", parent, Dialogs.DialogIcon.INFORMATION);
        }
    }
}
