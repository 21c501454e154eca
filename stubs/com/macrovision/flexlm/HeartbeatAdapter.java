// Stand-in for com.macrovision.flexlm (a commercial licence manager library that no registry serves).
// This stand-in ALWAYS REFUSES: no source opens, no licence is ever checked out, no heartbeat succeeds.
package com.macrovision.flexlm;

/**
 * A {@link HeartbeatListener} that ignores every event; override what is needed.
 */
public class HeartbeatAdapter implements HeartbeatListener {
    public void reconnectFailed(HeartbeatEvent event) {
    }
}
