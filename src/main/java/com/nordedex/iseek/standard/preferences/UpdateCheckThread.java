/*
 * Runs an update check on its own named thread and shows a message, parented to the owner
 * component, only when no update is found.
 */
package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.iseek.application.versioncheck.UpdateChecker;

import java.awt.Component;

class UpdateCheckThread extends Thread {
    /**
     * Parent component for the "up to date" dialog.
     */
    final Component owner;

    UpdateCheckThread(Component owner, String name) {
        super(name);
        this.owner = owner;
    }

    @Override
    public void run() {
        UpdateChecker upgradeCheck = new UpdateChecker(false);
        // When checkForUpdates returns true, nothing more happens in this thread.
        if(!upgradeCheck.checkForUpdates()) {
            Dialogs.showMessageDialog("No updates are currently available", Geneious.getName() + " is Up To Date", owner, Dialogs.DialogIcon.INFORMATION);
        }
    }
}
