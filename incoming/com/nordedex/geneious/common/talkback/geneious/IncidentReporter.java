package com.nordedex.geneious.common.talkback.geneious;

import com.nordedex.geneious.common.logs.Logs;
import com.nordedex.geneious.common.talkback.client.IncidentAge;
import com.nordedex.geneious.common.talkback.shared.TalkbackIncident;

/**
 * Handles incident reports. Reports are written to the log; nothing is sent over the network.
 */
public final class IncidentReporter {
    private IncidentReporter() {
    }

    /**
     * @param age     when the incident happened
     * @param message a short description for the log
     */
    public static void report(TalkbackIncident incident, IncidentAge age, String message) {
        Logs.warning(message + " (" + age + "): " + incident.toRequestString());
    }
}
