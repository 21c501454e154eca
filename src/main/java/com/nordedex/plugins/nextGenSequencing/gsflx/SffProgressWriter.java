/*
 * Writes progress updates to a Writer as text lines and flushes after each one. Write errors are
 * printed as stack traces and otherwise ignored, and cancellation is never reported.
 */
package com.nordedex.plugins.nextGenSequencing.gsflx;

import java.io.IOException;
import java.io.Writer;

import jebl.util.ProgressListener;
import jebl.util.SafePrintWriter;

class SffProgressWriter extends ProgressListener {
    private double lastProgress=0;
    private final SafePrintWriter out;
    private boolean indeterminateShown=false;

    SffProgressWriter(Writer out) {
        this.out = new SafePrintWriter(out);
    }

    @Override
    protected void _setProgress(double progress) {
        indeterminateShown = false;
        // Prints only after a rise of at least one hundredth: starting from 0, a value of 0.005 is
        // skipped and 0.01 prints 1.0% complete. A drop in progress never lowers the threshold.
        if(progress >= (lastProgress+0.01)) {
            lastProgress = progress;
            try {
                out.println(String.format("%.1f", 100*progress)+"% complete");
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void _setIndeterminateProgress() {
        // The notice appears once, until a determinate value clears the flag.
        if(!indeterminateShown) {
        try {
            out.println("indeterminate progress");
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
            indeterminateShown = true;
        }
    }

    @Override
    protected void _setMessage(String message) {
        try {
            out.println(message);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isCanceled() {
        return false;
    }
}
