package com.nordedex.geneious.common.talkback.client;

import com.nordedex.geneious.common.logs.Logs;

/**
 * Records unexpected events, such as a possible hang, for later diagnosis. Events are written to the log;
 * nothing is sent over the network.
 */
public final class TalkbackReporter {
    private TalkbackReporter() {
    }

    public static void report(String event) {
        reportEvent(event);
    }

    public static void reportEvent(String event) {
        Logs.warning("Event: " + event);
    }
}
