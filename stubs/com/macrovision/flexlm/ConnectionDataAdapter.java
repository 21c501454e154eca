// Stand-in for com.macrovision.flexlm (a commercial licence manager library that no registry serves).
// This stand-in ALWAYS REFUSES: no source opens, no licence is ever checked out, no heartbeat succeeds.
package com.macrovision.flexlm;

/**
 * A {@link ConnectionData} with default behaviour; override what is needed.
 */
public class ConnectionDataAdapter implements ConnectionData {
    public void initHeartbeat(Heartbeat heartbeat) {
    }

    public int getServerTimeout() {
        return 0;
    }
}
