/*
 * Input stream that forwards every operation to an inner stream, optionally swapping that inner
 * stream for a ProgressInputStream that reports to a ProgressListener against the known total byte
 * count.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;

import java.io.IOException;
import java.io.InputStream;

import jebl.util.ProgressListener;

public class TrackedInputStream extends InputStream {
    public InputStream wrapped;
    public long totalBytes;
    private boolean closed;

    public TrackedInputStream(long totalBytes, InputStream wrapped) {
        this.wrapped = wrapped;
        this.totalBytes = totalBytes;
        closed = false;
    }
    
    /**
     * Only reads made after this call pass through the progress wrapper; calling it again stacks
     * another wrapper on top.
     */
    public void trackProgress(ProgressListener progress) {
        wrapped = new ProgressInputStream(progress, wrapped, totalBytes);
    }
    public int read() throws IOException {
        return wrapped.read();
        }
    public int read(byte[] b) throws IOException {
        return wrapped.read(b);
    }
    public int read(byte[] b, int off, int len) throws IOException {
        return wrapped.read(b, off, len);
    }
    public long skip(long n) throws IOException {
        return wrapped.skip(n);
    }
    public int available() throws IOException {
        return wrapped.available();
    }
    public void close() throws IOException {
        // The flag makes close idempotent: only the first call closes the inner stream.
        if(!closed) {
            closed = true;
            wrapped.close();
        }
    }
    public void mark(int readlimit) {
        wrapped.mark(readlimit);
    }
    public void reset() throws IOException {
        wrapped.reset();
    }
    public boolean markSupported() {
        return wrapped.markSupported();
    }
}
