/*
 * Wraps a stream that reads from a pooled database connection and returns that connection to its
 * pool when the stream is closed. Every read, skip and mark call passes straight to the delegate;
 * only close adds behaviour, so whoever reads the stream holds the connection until it closes it.
 */
package com.nordedex.plugins.serverDatabase;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

class ConnectionInputStream extends InputStream {
    private ConnectionPool pool;
    private ConnectionWrapper connection;
    private InputStream delegate;

    ConnectionInputStream(ConnectionPool pool, ConnectionWrapper connection, InputStream delegate) {
        this.pool = pool;
        this.connection = connection;
        this.delegate = delegate;
    }

    public int read() throws IOException {
        return delegate.read();
    }

    public int read(byte[] b) throws IOException {
        return delegate.read(b);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return delegate.read(b, off, len);
    }

    public long skip(long n) throws IOException {
        return delegate.skip(n);
    }

    public int available() throws IOException {
        return delegate.available();
    }

    public void mark(int readlimit) {
        delegate.mark(readlimit);
    }

    public void reset() throws IOException {
        delegate.reset();
    }

    public boolean markSupported() {
        return delegate.markSupported();
    }

    /**
     * getAndSet lets the close body run only once, even if close is called repeatedly or from
     * several threads, so the connection is released a single time.
     */
    private AtomicBoolean closed = new AtomicBoolean(false);

    @Override
    public void close() throws IOException {
        if(!closed.getAndSet(true)) {
            delegate.close();
            pool.releaseConnection(connection);
        }
    }
}
