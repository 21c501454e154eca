// Stand-in for com.macrovision.flexlm (a commercial licence manager library that no registry serves).
// This stand-in ALWAYS REFUSES: no source opens, no licence is ever checked out, no heartbeat succeeds.
package com.macrovision.flexlm;

/**
 * Receives the results of heartbeats.
 */
public interface HeartbeatListener {
    /**
     * The connection to the server was lost and could not be re-established.
     */
    void reconnectFailed(HeartbeatEvent event);
}
