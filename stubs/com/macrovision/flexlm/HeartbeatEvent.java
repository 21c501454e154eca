// Stand-in for com.macrovision.flexlm (a commercial licence manager library that no registry serves).
// This stand-in ALWAYS REFUSES: no source opens, no licence is ever checked out, no heartbeat succeeds.
package com.macrovision.flexlm;

import java.util.EventObject;

/**
 * An event from a {@link Heartbeat}.
 */
public class HeartbeatEvent extends EventObject {
    public HeartbeatEvent(Heartbeat source) {
        super(source);
    }
}
