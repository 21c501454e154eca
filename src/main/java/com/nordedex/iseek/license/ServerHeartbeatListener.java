/*
 * Heartbeat listener that answers a failed reconnect to the license server by calling
 * GeneiousLicenseImplementation.reload(true); other heartbeat events keep the adapter's default
 * handling.
 */
package com.nordedex.iseek.license;

import com.macrovision.flexlm.ConnectionData;
import com.macrovision.flexlm.HeartbeatAdapter;
import com.macrovision.flexlm.HeartbeatEvent;

class ServerHeartbeatListener extends HeartbeatAdapter {
    final ConnectionData owner;

    ServerHeartbeatListener(ConnectionData owner) {
        this.owner = owner;
    }

    @Override
    public void reconnectFailed(HeartbeatEvent event) {
        GeneiousLicenseImplementation.reload(true);
    }
}
