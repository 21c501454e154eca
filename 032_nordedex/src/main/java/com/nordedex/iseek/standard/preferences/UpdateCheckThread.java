package com.nordedex.iseek.standard.preferences;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.nordedex.geneious.publicapi.plugin.Geneious;
import com.nordedex.iseek.application.versioncheck.UpgradeCheck;

class UpdateCheckThread extends Thread {
    final GeneralPreferencePane$3 pane;

    UpdateCheckThread(GeneralPreferencePane$3 pane, String name) {
        super(name);
        this.pane = pane;
    }

    @Override
    public void run() {
        UpgradeCheck upgradeCheck = new UpgradeCheck(false, true);
        if(!upgradeCheck.checkForUpdates()) {
            Dialogs.showMessageDialog("No updates are currently available", Geneious.getName() + " is Up To Date", this.pane.this$0.panel, Dialogs.DialogIcon.INFORMATION);
        }
    }
}
