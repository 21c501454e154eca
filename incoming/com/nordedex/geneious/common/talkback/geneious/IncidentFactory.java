package com.nordedex.geneious.common.talkback.geneious;

import com.nordedex.geneious.common.talkback.client.TalkbackIncidentFactory;
import com.nordedex.geneious.common.talkback.shared.TalkbackIncident;

/**
 * Creates incident reports.
 */
public final class IncidentFactory {
    public static final IncidentFactory instance = new IncidentFactory();

    private IncidentFactory() {
    }

    /**
     * @param userMessage what the user reports
     * @param source      what the report is about, e.g. the name of the test that made it
     * @param thread      the thread the exception was thrown on, or null for the current thread
     * @param exception   the exception to report, or null to report only the message
     */
    public TalkbackIncident createIncident(String userMessage, String source, Thread thread, Throwable exception) {
        if (exception == null) {
            return TalkbackIncidentFactory.forUserReport(source + ": " + userMessage);
        }
        TalkbackIncident incident = TalkbackIncidentFactory.forException(thread != null ? thread : Thread.currentThread(), exception);
        incident.setUserMessage(source + ": " + userMessage);
        return incident;
    }
}
