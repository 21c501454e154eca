package com.nordedex.iseek.application;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;

/**
     * Checks for updates in the background and tells the user if none are available.
     */
    class UpToDateCheckThread extends Thread{

        final UpdateCheckOwner owner;
        
        UpToDateCheckThread(UpdateCheckOwner owner, String name) {
            super(name);
            this.owner = owner;
        }
        
        @Override
        public void run() {
            // checkForUpgradesNow returns false when no upgrade is found. The message appears only
            // in that case; a found upgrade is presumably reported by the checker itself.
            if(!UpgradeChecker.checkForUpgradesNow(false)) {
                // Show message "No upgrades available" if we are up to date.
                Dialogs.showMessageDialog(
                        "No updates are currently available",
                        Geneious.getName() + " is Up To Date",
                        null,
                        Dialogs.DialogIcon.INFORMATION);
            }
        }
    }
