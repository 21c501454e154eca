package com.nordedex.plugins.ncbi.utilities;

import com.nordedex.geneious.common.logs.Logs;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Simple InputStream decorator that generates Progress Events as the associated stream is read.
 */
@SuppressWarnings("JavaDoc")
public class ProgressInputStream extends FilterInputStream {
    private ProgressListener listener;
    private int bytesRead = 0;
    /**
     * Captured once at construction and used only by reset to estimate the position.
     */
    private int initialAvailable = 0;
    private boolean logReads = false;

    /**
     * Associated the passed listener with the input stream. The ProgressListener.onProgress event will
     * be fired for every read that returns data. The isCancelled method will be called
     * after every read, and if a cancel is detected that read will throw an InterruptedIOException.
     *
     * @param listener listener
     * @param in stream
     */
    public ProgressInputStream(ProgressListener listener,InputStream in) {
        super(in);
        try {
            initialAvailable = (int)in.available();
        } catch(IOException ex) {
            initialAvailable = 0;
        }
        this.listener = listener;
    }

    /**
     * {@inheritDoc}
     */
    public final int read() throws IOException {
        int c = in.read();
        if(c >= 0) {
          // Each byte that is actually read increases the running total; end of stream (-1) does
          // not.
          listener.onProgress(++bytesRead);
        }
        if(c >= 0 && logReads) {
            StringBuilder sb = new StringBuilder("read character =");
            sb.append(c);
            Logs.b(sb.toString());
        }
        // Cancellation is checked even at end of stream, so a cancelled listener makes the final
        // read throw.
        if(listener.isCancelled()) {
            InterruptedIOException ex = new InterruptedIOException("progress");
            // Tells the caller how many bytes came through before cancellation.
            ex.bytesTransferred = bytesRead;
            throw ex;
        }
        return c;
    }

    /**
     * {@inheritDoc}
     */
    public final int read(byte b[]) throws IOException {
        int br = in.read(b);
        if(br > 0 && logReads) {
            StringBuilder sb = new StringBuilder("read =");
            sb.append(new String(b,0,br));
            Logs.b(sb.toString());
        }
        // A read of zero or -1 bytes leaves the count unchanged, but cancellation is still checked
        // below.
        if(br > 0) {
          bytesRead+=br;
          listener.onProgress(bytesRead);
        }
        if(listener.isCancelled()) {
            InterruptedIOException ex = new InterruptedIOException("progress");
            ex.bytesTransferred = bytesRead;
            throw ex;
        }
        return br;
    }

    /**
     * {@inheritDoc}
     */
    public final int read(byte b[], int off, int len) throws IOException {
        int br = in.read(b,off,len);
        if(br > 0 && logReads) {
             StringBuilder sb = new StringBuilder("read =");
             sb.append(new String(b,off,br));
             Logs.b(sb.toString());
        }
        if(br > 0) {
            bytesRead+=br;
            listener.onProgress(bytesRead);
        }
        if(listener.isCancelled()) {
            InterruptedIOException ex = new InterruptedIOException("progress");
            ex.bytesTransferred = bytesRead;
            throw ex;
        }
        return br;
    }

    /**
     * {@inheritDoc}
     */
    public final long skip(long n) throws IOException {
        // Skipped bytes count as progress, but skipping never checks for cancellation.
        long r = in.skip(n);
        if(r > 0) {
           bytesRead+=r;
           listener.onProgress(bytesRead);
        }
        return r;
    }

    /**
     * {@inheritDoc}
     */
    public final void close() throws IOException {
        in.close();
    }


    /**
     * {@inheritDoc}
     */
    public final synchronized void reset() throws IOException {
        in.reset();
        // This position is only correct when the initial available() covered the whole stream. For
        // example, with 100 bytes initially available and 60 now, the count becomes 40.
        bytesRead = initialAvailable - in.available();
        listener.onProgress(bytesRead);
    }
}
