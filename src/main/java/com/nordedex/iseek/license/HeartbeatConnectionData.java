/*
 * Supplies connection data for a license-server connection; when a heartbeat is initialised, it
 * registers a ServerHeartbeatListener bound to this object.
 */
package com.nordedex.iseek.license;

import com.macrovision.flexlm.ConnectionDataAdapter;
import com.macrovision.flexlm.Heartbeat;

final class HeartbeatConnectionData extends ConnectionDataAdapter {

	public void initHeartbeat(Heartbeat heartbeat) {
		heartbeat.addHeartbeatListener(new ServerHeartbeatListener(this));
	}
}
