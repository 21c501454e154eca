package com.nordedex.geneious.common.talkback.shared;

/**
 * A diagnostic report of the program's state, as text.
 */
public final class TalkbackReport {
    public final String text;

    public TalkbackReport(String text) {
        this.text = text;
    }
}
