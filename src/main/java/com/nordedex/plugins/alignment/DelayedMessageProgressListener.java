/*
 * Wraps a progress listener and, once a set number of seconds has passed since construction, adds
 * a fixed suffix to every message it forwards. Both message and progress updates check the clock.
 * The last message is kept so it can be resent with the suffix as soon as the delay expires.
 */
package com.nordedex.plugins.alignment;

import com.nordedex.geneious.publicapi.utilities.SystemUtilities;

import jebl.util.ProgressListener;

/**
 * A progress listener that appends a suffix to its messages once the given number of seconds has passed.
 */
public class DelayedMessageProgressListener extends ProgressListener.Wrapper  {
    private boolean timedOut = false;
    private final long startMillis = SystemUtilities.milliTime();
    private final int delaySeconds;
    private final String suffix;
    private String lastMessage = "";

    public DelayedMessageProgressListener(ProgressListener child, int delaySeconds, String suffix) {
        super(child);
        this.delaySeconds = delaySeconds;
        this.suffix = suffix;
    }

    @Override
    protected void _setMessage(String message) {
        lastMessage = message;
        checkDelay();
        if(timedOut) {
            message = message + suffix;
        }
        super._setMessage(message);
    }

    @Override
    protected void _setProgress(double fractionCompleted) {
        super._setProgress(fractionCompleted);
        checkDelay();
    }

    /**
     * timedOut is set before lastMessage is resent, so the resend carries the suffix and later
     * checks return at once. With delaySeconds 30, the switch happens after 30,000 ms.
     */
    private void checkDelay() {
        if(timedOut) return;
        if(SystemUtilities.milliTime() > startMillis + (1000 * delaySeconds)) {
            timedOut = true;
            setMessage(lastMessage);
        }
    }
}
