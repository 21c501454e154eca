/*
 * Runs an update check on a named background thread and tells the user when no update is
 * available.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.iseek.application.versioncheck.UpdateChecker;

class UpdateCheckThread extends Thread {
    UpdateCheckThread(StandardActions$37 action, String str) {
        super(str);
    }

    public void run() {
        UpdateChecker updateChecker = new UpdateChecker(false);
        // A false result means no update was found, so an information dialog reports that the
        // application is up to date.
        if (!updateChecker.checkForUpdates()) {
            Dialogs.showMessageDialog("No updates are currently available", Geneious.getName() + " is Up To Date", null, Dialogs.DialogIcon.INFORMATION);
        }
    }
}
