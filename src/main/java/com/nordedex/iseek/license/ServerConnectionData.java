package com.nordedex.iseek.license;

import com.macrovision.flexlm.ConnectionDataAdapter;
import com.macrovision.flexlm.Heartbeat;

/**
 * Connection Data class for connecting to a floating flexnet license server
 */
class ServerConnectionData extends ConnectionDataAdapter {
    /**
     * Registers a listener for heartbeat events from the floating license server connection.
     */
    public void initHeartbeat(final Heartbeat heartbeat) {

        // listen for heartbeat events
        heartbeat.addHeartbeatListener(new ServerHeartbeatListener(this));
    }

}
