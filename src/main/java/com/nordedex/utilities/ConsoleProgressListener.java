package com.nordedex.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

import jebl.util.ProgressListener;

/**
 * Shows progress on a console: the percentage done (each whole percent once) and each new message
 * are printed as lines. Typing a line "cancel" on the console's input cancels.
 */
public class ConsoleProgressListener extends ProgressListener {

    private final PrintStream out;
    private final InputStream in;
    private final StringBuilder typed = new StringBuilder();
    private int lastPercent = -1;
    private String lastMessage;
    private boolean canceled;

    public ConsoleProgressListener(PrintStream out, InputStream in) {
        this.out = out;
        this.in = in;
    }

    @Override
    protected void _setProgress(double fractionCompleted) {
        int percent = (int) (fractionCompleted * 100);
        if (percent != lastPercent) {
            lastPercent = percent;
            out.println(percent + "%");
        }
    }

    @Override
    protected void _setIndeterminateProgress() {
        lastPercent = -1;
    }

    @Override
    protected void _setMessage(String message) {
        if (message != null && !message.isEmpty() && !message.equals(lastMessage)) {
            out.println(message);
        }
        lastMessage = message;
    }

    /**
     * Reads what has been typed so far without blocking.
     */
    @Override
    public synchronized boolean isCanceled() {
        try {
            while (!canceled && in.available() > 0) {
                int c = in.read();
                if (c < 0) {
                    break;
                }
                if (c == '\n' || c == '\r') {
                    canceled = typed.toString().trim().equalsIgnoreCase("cancel");
                    typed.setLength(0);
                } else {
                    typed.append((char) c);
                }
            }
        } catch (IOException e) {
            // an unreadable input cannot cancel
        }
        return canceled;
    }
}
