/*
 * Wraps a stream of known length so that progress tracking can be added after construction.
 * trackProgress replaces the inner stream with a ProgressInputStream around it, and every read,
 * skip, mark and reset call goes to whichever stream is current.
 */
package com.nordedex.plugins.serverDatabase;

import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;

import java.io.IOException;
import java.io.InputStream;

import jebl.util.ProgressListener;

public class ProgressiveInputStream extends InputStream {
    public InputStream stream;
    public long length;
    private boolean closed;

    public ProgressiveInputStream(long length, InputStream ts) {
        this.stream = ts;
        this.length = length;
        this.closed = false;
    }

    public void trackProgress(ProgressListener progressListener) {
        // Call this before reading. Each call wraps the current stream again, so calling it twice
        // nests two trackers.
        this.stream = new ProgressInputStream(progressListener, stream, length);
    }

    @Override
    public int read() throws IOException {
        return stream.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return stream.read(b);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        return stream.read(b, off, len);
    }

    @Override
    public long skip(long n) throws IOException {
        return stream.skip(n);
    }

    @Override
    public int available() throws IOException {
        return stream.available();
    }

    @Override
    public void close() throws IOException {
        // Closes the inner stream only on the first call; later calls do nothing.
        if(!closed){
            closed = true;
            stream.close();
        }
    }

    @Override
    public void mark(int readlimit) {
        stream.mark(readlimit);
    }

    @Override
    public void reset() throws IOException {
        stream.reset();
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }
}
