/*
 * Passes every read, skip, mark and reset call straight to the wrapped stream; only close adds
 * behavior, closing the stream and then handing the pooled connection back to its pool.
 */
package com.nordedex.plugins.serverDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ties an inputstream to a pooled connection and its associated pool. This way, when the stream is closed,
 * the pooled connection is also released
 */
class ReleasingInputStream extends InputStream {
    private ConnectionPool pool;
    private DatabaseConnection pooledItem;
    private InputStream stream;

    ReleasingInputStream(ConnectionPool pool, DatabaseConnection item, InputStream toWrap) {
        this.pool = pool;
        this.pooledItem = item;
        this.stream = toWrap;
    }

    @Override
    public int read() throws IOException {
        return stream.read();
    }


    @Override
    public int read(byte b[]) throws IOException {
        return stream.read(b);
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException {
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
    public void mark(int readLimit) {
        stream.mark(readLimit);
    }


    @Override
    public void reset() throws IOException {
        stream.reset();
    }

    @Override
    public boolean markSupported() {
        return stream.markSupported();
    }

    /**
     * Set by the first close.
     */
    private AtomicBoolean closed = new AtomicBoolean(false);

    @Override
    public void close() throws IOException {
        // getAndSet means a second or concurrent close finds the flag already set and neither
        // closes the stream nor releases the connection again.
        if(!closed.getAndSet(true)) {
            stream.close();
            pool.releaseConnection(pooledItem);
        }

    }
}
