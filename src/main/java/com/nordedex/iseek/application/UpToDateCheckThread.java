/*
 * Runs an update check on its own thread and shows an informational up-to-date message only when
 * no update is available.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.geneious.publicapi.plugin.GeneiousAction;
import com.nordedex.iseek.application.versioncheck.UpdateChecker;

/**
 * Allows to check for update without blocking the UI
 */
class UpToDateCheckThread extends Thread {
    final GeneiousAction owner;

    UpToDateCheckThread(GeneiousAction owner, String name) {
        super(name);
        this.owner = owner;
    }

    public void run() {
        // The blocking check runs here, off the caller's thread; nothing is shown by this method
        // when an update exists.
        boolean available = new UpdateChecker(false).checkForUpdates();
        if(!available) {
            Dialogs.showMessageDialog("No updates are currently available", Geneious.getName()+" is Up To Date", null, Dialogs.DialogIcon.INFORMATION);
        }
    }
}
