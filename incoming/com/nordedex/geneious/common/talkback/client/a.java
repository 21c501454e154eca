package com.nordedex.geneious.common.talkback.client;

/**
 * Obfuscated talkback helper. {@link #a(String)} records an unexpected event; nothing is sent anywhere,
 * the event only goes to the log.
 */
public final class a {
    private a() {
    }

    public static void a(String event) {
        TalkbackReporter.reportEvent(event);
    }
}
