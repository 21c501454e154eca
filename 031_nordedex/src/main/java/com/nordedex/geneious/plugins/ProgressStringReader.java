/*
 * Reads characters from a String through a StringReader and reports how far through the string it
 * is after every read, skip or reset. The figure is position divided by the string's length.
 * position counts characters consumed; mark saves it and reset restores it, in step with the inner
 * reader's own mark and reset.
 */
package com.nordedex.geneious.plugins;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.nio.CharBuffer;

import jebl.util.ProgressListener;

/**
 * A class that looks a bit like {@link java.io.StringReader} but which reports progress as
 * it is being read.
 *
 */
public class ProgressStringReader extends Reader {

    private final Reader reader;
    private final int length;
    private final ProgressListener progressListener;

    private long position = 0;
    private long markPosition = 0;

    public ProgressStringReader(String str, ProgressListener progressListener) {
        this.progressListener = progressListener;
        this.reader = new StringReader(str);
        this.length = str.length();
    }

    public final void reportProgress() {
        // After 250 of 1000 characters have been read, this reports 0.25.
        progressListener.setProgress(((double)position) / (double)length);
    }

    /**
     * Adds n to position, reports progress, and returns n unchanged, so the read methods can pass
     * the inner reader's count straight through.
     */
    public final int advance(int n) {
        position += n;
        reportProgress();
        return n;
    }

    public void mark(int readAheadLimit) throws IOException {
        markPosition = position;
        reader.mark(readAheadLimit);
    }

    public boolean markSupported() {
        return reader.markSupported();
    }
    public int read() throws IOException {
        final int ret = reader.read();
        if (ret != -1) {
            advance(1);
        }
        return ret;
    }

    public int read(char cbuf[]) throws IOException {
        return advance(reader.read(cbuf));
    }

    public int read(CharBuffer target) throws IOException {
        return advance(reader.read(target));
    }

    public void close() throws IOException {
        reader.close();
    }

    public int read(char cbuf[], int off, int len) throws IOException {
        return advance(reader.read(cbuf, off, len));
    }

    public boolean ready() throws IOException {
        return reader.ready();
    }

    public void reset() throws IOException {
        reader.reset();
        // Restoring the saved position keeps the reported progress in line with the inner reader,
        // which rewinds to its mark.
        this.position = markPosition;
        reportProgress();
    }

    public long skip(long n) throws IOException {
        final long skipped = reader.skip(n);
        position += skipped;
        reportProgress();
        return skipped;
    }
}
