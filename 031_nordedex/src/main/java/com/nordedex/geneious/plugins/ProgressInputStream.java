package com.nordedex.geneious.plugins;

import com.nordedex.geneious.common.logs.Logs;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

/**
 * Wraps a stream and reports each byte consumed to a RangeProgressListener, throwing
 * InterruptedIOException from read once the listener reports cancellation.
 */
public class ProgressInputStream extends FilterInputStream {
    private RangeProgressListener listener;
    private long totalLength = 0;
    private long bytesRead = 0;
    private boolean logEnabled = false;

    /**
     * Opens a progress input stream on an existing input stream.  The length will be obtained from the InputStream.
     * @param listener the progress listener to notify.
     * @param in the input stream to wrap.
     */
    public ProgressInputStream(RangeProgressListener listener, InputStream in) {
        this(listener, in, 0L, false);
    }

    /**
     * Should you ignore exceptions on close?
     */
    private boolean ignoreCloseErrors;

    /**
     * Opens a progress input stream on an existing input stream.
     * @param listener the progress listener to notify.
     * @param in the input stream to wrap.
     * @param length the total length to be read, if 0 or < 0, this is fetched from the
     * input stream.
     *
     * @param ignoreCloseErrors If true, errors from close() will be ignored when
     * closing the underlying input stream.
     */
    public ProgressInputStream(RangeProgressListener listener, InputStream in, long length, boolean ignoreCloseErrors) {
        super(in);
        this.ignoreCloseErrors = ignoreCloseErrors;
        // A caller-given length of 0 or less falls back to available(), which may be smaller than
        // the real total; an IOException there leaves the length at 0, which listeners treat as
        // "no maximum".
        if (length <= 0) {
            //try and get the length of the input stream...
           try {
               length = in.available();
           } catch (IOException ioe) {
               length = 0L;
           }
        }
        totalLength = length;
        this.listener = listener;
    }

    /**
     * Open a progress input stream on a file.
     *
     * @param listener the progress listener to notify
     * @param f the file to open.
     * @return an InputStream.
     * @throws FileNotFoundException if the file does not exist.
     */
    public static InputStream openFile(File f, RangeProgressListener listener) throws FileNotFoundException {
        return new ProgressInputStream(listener, new FileInputStream(f), f.length(), false);
    }

    /**
     * Open a progress input stream on a file.
     *
     * @param listener the progress listener to notify
     * @param f the file to open.
     * @return an InputStream.
     * @throws FileNotFoundException if the file does not exist.
     */
    public static InputStream openBuffered(File f, RangeProgressListener listener) throws FileNotFoundException {
        return new BufferedInputStream(new ProgressInputStream(listener, new FileInputStream(f), f.length(), false));
    }

    public int read() throws IOException {
        int ret = in.read();

        // Progress is reported only for real bytes, so end of stream (-1) never moves the count.
        if (ret >=0) listener.progress(++bytesRead, totalLength);

        if (logEnabled) {
            if (ret >= 0) Logs.logFine("read character =" + ret);
        }
        // Cancellation is checked after every read, including the one that hit end of stream, so a
        // cancelled listener still gets an exception even when nothing was read.
        if (listener.isCancelled()) {
            InterruptedIOException ioe = new InterruptedIOException("ProgressInputStream") {};
            // The cast truncates counts past Integer.MAX_VALUE.
            ioe.bytesTransferred = (int)bytesRead;
            throw ioe;
        }
        return ret;
    }

    public int read(byte b[]) throws IOException {
        int ret = in.read(b);

        if (logEnabled) {
            // Decodes the bytes with the platform charset just for the log line; multi-byte
            // characters split across reads may log garbled.
            if (ret > 0) Logs.logFine("read =" + new String(b,  0, ret));
        }
        if (ret > 0) listener.progress(bytesRead+=ret, totalLength);
        if (listener.isCancelled()) {
            InterruptedIOException ioe = new InterruptedIOException("ProgressInputStream") {};
            ioe.bytesTransferred = (int)bytesRead;
            throw ioe;
        }
        return ret;
    }

    public int read(byte b[], int off, int len) throws IOException {
        int ret = in.read(b, off, len);

        if (logEnabled) {
            if (ret > 0) Logs.logFine("read =" + new String(b, off, ret));
        }

        if (ret > 0) listener.progress(bytesRead+=ret, totalLength);
        if (listener.isCancelled()) {
            InterruptedIOException ioe = new InterruptedIOException("ProgressInputStream") {};
            ioe.bytesTransferred = (int)bytesRead;
            throw ioe;
        }
        return ret;
    }

    /**
     * Skipped bytes count as progress but skip never checks for cancellation.
     */
    public long skip(long n) throws IOException {
        long ret = in.skip(n);
        if (ret > 0) listener.progress(bytesRead += ret, totalLength);
        return ret;
    }

    public void close() throws IOException {
        if (ignoreCloseErrors) {
            try {
                in.close();
                // complete() runs only after the underlying close succeeds; with ignoreCloseErrors
                // a failing close is logged and complete() is never called.
                listener.complete();
            } catch (IOException e) {
                Logs.logWarning("close on InputStream threw exception, ignoring");
                e.printStackTrace();
            }
        } else {
            in.close();
            listener.complete();
        }
    }

    public synchronized void reset() throws IOException {
        in.reset();
        // Rebuilds the count from what is left rather than from a saved mark, so it is only right
        // when available() reports the true remainder, e.g. total 100 with 60 left gives 40.
        bytesRead = totalLength - in.available();              //update bytes read
        listener.progress(bytesRead, totalLength);
    }
}
