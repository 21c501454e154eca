package com.nordedex.geneious.common.talkback.client;

/**
 * Reports events found by the program itself; see {@link TalkbackReporter}.
 */
public final class TalkBackDialog {
    private TalkBackDialog() {
    }

    public static void reportEvent(String event) {
        TalkbackReporter.reportEvent(event);
    }
}
