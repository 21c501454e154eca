/*
 * Checks for upgrades on a separately named thread and tells the user the application is up to
 * date only when no upgrade is found; nothing is shown here when one is found.
 */
package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;

class UpdateCheckThread extends Thread {
     final ISeekMainFrame.CheckForUpdatesAction this_;
    /* package */ UpdateCheckThread(ISeekMainFrame.CheckForUpdatesAction this_, String string) {
      super(string);
      this.this_ = this_;
   }
    @Override
    public void run() {
        boolean hasUpgrade = UpgradeChecker.checkForUpgrades(false);

        if(!hasUpgrade){
            Dialogs.showMessageDialog("No updates are currently available", Geneious.getName() + " is Up To Date", null, Dialogs.DialogIcon.INFORMATION);
        }
    }
}
