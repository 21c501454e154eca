/*
 * Wraps a decoding reader so that each read call first honours cancellation and then reports the
 * character count so far against a fixed total.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import jebl.util.ProgressListener;

/**
 * An {@link java.io.InputStreamReader} that reports the fraction of characters read to a {@link ProgressListener}
 * and stops reading once the listener is canceled.
 **/
public class ProgressTrackingReader extends InputStreamReader{
    private ProgressListener progressListener;
    /**
     * Divisor for the progress fraction. Example: 500 characters read with totalLength 2000
     * reports 0.25. The result is not capped at 1, and a total of zero gives infinity or NaN.
     */
    private long totalLength;

    public ProgressTrackingReader(InputStream ts, String encoding, ProgressListener progressListener, long totalLength) throws UnsupportedEncodingException {
        super(ts, encoding);
        this.progressListener = progressListener;
        this.totalLength = totalLength;
    }

    /**
     * Shared by both read methods, so mixed single-character and buffered reads add up to one
     * total.
     */
    private int charsRead = 0;

    @Override
    public int read() throws IOException {
        // Checked before reading, so a cancel takes effect on the next call rather than during a
        // read that is already running.
        if(progressListener.isCanceled()) {
            throw new ProgressInputStream.ProgressInterruptedIOException("Reading cancelled");
        }

        int v = super.read();
        if(v != -1){
            charsRead++;
            progressListener.setProgress(charsRead / (double)totalLength);
        }
        return v;
    }

    @Override
    public int read(char cbuf[], int off, int len) throws IOException {
        if(progressListener.isCanceled()) {
            throw new ProgressInputStream.ProgressInterruptedIOException("Reading cancelled");
        }

        // Counts the characters this call returned; the -1 at end of stream leaves the total
        // unchanged.
        int bytesRead = super.read(cbuf, off, len);
        if(bytesRead != -1){
            charsRead += bytesRead;
            progressListener.setProgress(charsRead / (double)totalLength);
        }
        return bytesRead;
    }
}
