/*
 * Reads a fixed string through a StringReader and, after each read or skip, reports the fraction
 * of characters consumed so far to a progress listener. For example, after 50 of 200 characters
 * the listener receives 0.25. Mark and reset keep the running count in step with the reader's
 * position.
 */
package com.nordedex.geneious.plugins;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.CharBuffer;

import jebl.util.ProgressListener;

// A reader that lets you track the reading progress
public class ProgressStringReader extends Reader {
    private final Reader reader;
    private final int totalLength;
    private final ProgressListener progressListener;
    private long charsRead = 0;
    private long markPosition = 0;

    /*
     * The one constructor supported.
     * Requires a String rather than a Reader, because the total length has to be known up front.
     */
    public ProgressStringReader(String string, ProgressListener progressListener) {
        this.progressListener = progressListener;
        reader = new StringReader(string);
        totalLength = string.length();
    }

    protected final void reportProgress() {
        progressListener.setProgress(charsRead / (double) totalLength);
    }

    /**
     * Returns numRead unchanged, so the read methods can pass the wrapped reader's result straight
     * back; a result of -1 adds nothing but still reports progress.
     */
    protected final int addToProgress(int numRead) {
        // a negative count means end of stream and adds nothing
        if (numRead > 0) {
            charsRead += numRead;
        }
        reportProgress();
        return numRead;
    }

    @Override
    public void mark(int readAheadLimit) throws IOException {
        // Saving the count here lets reset put the progress back to where the mark was set.
        markPosition = charsRead;
        reader.mark(readAheadLimit);
    }

    @Override
    public boolean markSupported() {
        return reader.markSupported();
    }

    @Override
    public int read() throws IOException {
        int returned = reader.read();
        // End of stream (-1) is not counted, so charsRead never exceeds the string length.
        if (returned != -1) addToProgress(1);
        return returned;
    }

    @Override
    public int read(char[] cbuf) throws IOException {
        return addToProgress(reader.read(cbuf));
    }

    @Override
    public int read(CharBuffer target) throws IOException {
        return addToProgress(reader.read(target));
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        return addToProgress(reader.read(cbuf, off, len));
    }

    @Override
    public boolean ready() throws IOException {
        return reader.ready();
    }

    @Override
    public void reset() throws IOException {
        reader.reset();
        charsRead = markPosition;
        reportProgress();
    }

    @Override
    public long skip(long n) throws IOException {
        long returned = reader.skip(n);
        // The wrapped reader returns how many characters it actually skipped, which can be fewer
        // than n near the end of the string.
        charsRead += returned;
        reportProgress();
        return returned;
    }
}
