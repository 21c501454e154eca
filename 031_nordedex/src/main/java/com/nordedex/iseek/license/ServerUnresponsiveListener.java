/*
 * Heartbeat listener that, when flexlm reports a failed reconnect to the license server, shows the
 * user a dialog and then calls GeneiousLicenseImplementation.switchToGeneiousLicense.
 */
package com.nordedex.iseek.license;

import com.nordedex.geneious.publicapi.components.Dialogs;
import com.macrovision.flexlm.HeartbeatAdapter;
import com.macrovision.flexlm.HeartbeatEvent;

class ServerUnresponsiveListener extends HeartbeatAdapter {
    final LicenseServerOwner owner;

    ServerUnresponsiveListener(LicenseServerOwner owner) {
        this.owner = owner;
    }

    public void reconnectFailed(HeartbeatEvent event) {
        Dialogs.showMessageDialog("The license server has stopped responding. ", "License server unresponsive");
        GeneiousLicenseImplementation.switchToGeneiousLicense();
    }
}
