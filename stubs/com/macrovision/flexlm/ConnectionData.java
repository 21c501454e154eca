// Stand-in for com.macrovision.flexlm (a commercial licence manager library that no registry serves).
// This stand-in ALWAYS REFUSES: no source opens, no licence is ever checked out, no heartbeat succeeds.
package com.macrovision.flexlm;

/**
 * Settings and callbacks for a connection to a licence server.
 */
public interface ConnectionData {
    /**
     * Called when a heartbeat is set up for the connection, so listeners can be attached.
     */
    void initHeartbeat(Heartbeat heartbeat);

    /**
     * @return the server timeout in seconds, or 0 for the default
     */
    int getServerTimeout();
}
