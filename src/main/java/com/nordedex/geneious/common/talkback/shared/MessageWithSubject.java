package com.nordedex.geneious.common.talkback.shared;

/**
 * A message with its subject line, e.g. an incident report.
 */
public final class MessageWithSubject {
    public final String subject;
    public final String body;

    public MessageWithSubject(String subject, String body) {
        this.subject = subject;
        this.body = body;
    }
}
