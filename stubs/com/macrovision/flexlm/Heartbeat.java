// Stand-in for com.macrovision.flexlm (a commercial licence manager library that no registry serves).
// This stand-in ALWAYS REFUSES: no source opens, no licence is ever checked out, no heartbeat succeeds.
package com.macrovision.flexlm;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The periodic check that a server connection is alive. In this stand-in there is never a
 * connection, so no heartbeat ever succeeds.
 */
public class Heartbeat {
    private final List<HeartbeatListener> listeners = new CopyOnWriteArrayList<HeartbeatListener>();

    Heartbeat() {
    }

    public void addHeartbeatListener(HeartbeatListener listener) {
        listeners.add(listener);
    }

    public void removeHeartbeatListener(HeartbeatListener listener) {
        listeners.remove(listener);
    }
}
