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
 * An InputStream that reports its progress to a RangeProgressListener.
 */
public class ProgressInputStream extends FilterInputStream {
    private long bytesTransferred = 0;
    private long totalLength = 0;
    private RangeProgressListener progressListener;
    private boolean loggingEnabled = false;
    /**
     * Only the close-time IOException handling depends on this flag; the wrapped stream and
     * listener are closed in both branches.
     */
    private boolean closeWrappedStream;

    public static class ProgressInterruptedIOException extends InterruptedIOException {
        public ProgressInterruptedIOException() {
            super("ProgressInputStream");
        }

        public ProgressInterruptedIOException(String message) {
            super("ProgressInputStream: " + message);
        }
    }

    /**
     * Creates a wrapped input stream tracking its progress
     *
     * @param listener        - the ProgressListener to report progress to
     * @param in              - the InputStream to wrap and track progress on.
     * @param expectedLengthP - the total number of bytes to expect
     * @param closeWrappedStream - if true, an IOException thrown while closing is logged and ignored
     */
    public ProgressInputStream(RangeProgressListener listener, InputStream in, long expectedLengthP, boolean closeWrappedStream) {
        super(in);
        this.closeWrappedStream = closeWrappedStream;
        long expectedLength = expectedLengthP;
        try {
            // A zero or negative expected length falls back to available(), which may report only
            // what can be read without blocking, so the total can be smaller than the real stream
            // length.
            if (expectedLength <= 0) {
                expectedLength = in.available();
            }
        } catch (IOException e) {
            // shouldn't happen because this file is almost certainly opened properly, so we can just assign a zero length
            expectedLength = 0;
        }
        // May stay 0, in which case listeners receive a total of 0 with every update.
        this.totalLength = expectedLength;
        progressListener = listener;
    }

    /**
     * Creates a wrapped input stream tracking its progress
     *
     * @param listener - the ProgressListener to report progress to
     * @param in       - the InputStream to wrap and track progress on.
     */
    public ProgressInputStream(RangeProgressListener listener, InputStream in) {
        this(listener, in, 0, false);
    }

    /**
     * Creates a file input stream tracking its progress
     *
     * @param file     - the File to read from
     * @param listener - the ProgressListener to report progress to
     * @return InputStream with progress
     * @throws FileNotFoundException if the file cannot be opened
     */
    public static InputStream forFile(File file, RangeProgressListener listener) throws FileNotFoundException {
        return new ProgressInputStream(listener, new FileInputStream(file), file.length(), false);
    }

    /**
     * @param file     - the file to track reading from
     * @param listener - the listener to send progress updates to
     * @return a buffered stream on a ProgressInputStream
     * @throws FileNotFoundException if the file cannot be opened
     */
    public static InputStream forBufferedFile(File file, RangeProgressListener listener) throws FileNotFoundException {
        return new BufferedInputStream(new ProgressInputStream(listener, new FileInputStream(file), file.length(), false));
    }

    public void setLogging(boolean enabled) {
        loggingEnabled = enabled;
    }

    /**
     * Reads a single byte from a stream and updates the progress.
     *
     * @return The byte read, or -1 if the end of stream was reached
     * @throws IOException If an error occurs while the stream is being read
     */
    @Override
    public int read() throws IOException {
        // Progress only advances on a real byte; an end-of-stream -1 leaves the count unchanged.
        int ch = in.read();
        if (ch >= 0) {
            progressListener.setProgress(++bytesTransferred, totalLength);
        }
        if (loggingEnabled && ch >= 0) Logs.fine("read character =" + ch);
        // Cancellation is checked after every read, even one that hit end of stream, so a
        // cancelled listener stops the caller on the next read call.
        if (progressListener.isCanceled()) {
            ProgressInterruptedIOException e = new ProgressInterruptedIOException();
            // cancelled
            e.bytesTransferred = (int) bytesTransferred;
            throw e;
        }
        return ch;
    }

    /**
     * Reads data from a stream into an array of bytes.
     *
     * @param b - The array to read data into.
     * @return The number of bytes read.
     * @throws IOException If an error occurs while the stream is being read
     */
    @Override
    public int read(byte[] b) throws IOException {
        int ch = in.read(b);
        // Logging decodes the bytes with the platform charset, so multi-byte characters split
        // across reads may log garbled.
        if (ch > 0 && loggingEnabled) Logs.fine("read =" + new String(b, 0, ch));
        // Only a positive count is added; -1 at end of stream and 0 leave the total unchanged.
        if (ch > 0) {
            bytesTransferred += ch;
            progressListener.setProgress(bytesTransferred, totalLength);
        }
        if (progressListener.isCanceled()) {
            ProgressInterruptedIOException e = new ProgressInterruptedIOException();
            // cancelled
            e.bytesTransferred = (int) bytesTransferred;
            throw e;
        }
        return ch;
    }

    /**
     * Reads up to the specified number of bytes from a stream and stores them into a buffer starting at the specified offset.
     *
     * @param b   - The array to read data into
     * @param off - The offset at which to start storing data.
     * @param len - The maximum number of bytes to read.
     * @return The number of bytes read.
     * @throws IOException If an error occurs while the stream is being read
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int ch = in.read(b, off, len);
        if (ch > 0 && loggingEnabled) Logs.fine("read =" + new String(b, off, ch));
        if (ch > 0) {
            bytesTransferred += ch;
            progressListener.setProgress(bytesTransferred, totalLength);
        }
        if (progressListener.isCanceled()) {
            ProgressInterruptedIOException e = new ProgressInterruptedIOException();
            // cancelled
            e.bytesTransferred = (int) bytesTransferred;
            throw e;
        }
        return ch;
    }

    /**
     * This skips bytes, but will also update any progress listeners accordingly
     *
     * @param n the number of bytes to be skipped
     * @return the actual number of bytes skipped.
     * @throws IOException If an I/O error occurs.
     */
    @Override
    public long skip(long n) throws IOException {
        // Skipped bytes count as transferred so the reported fraction stays in step with the
        // stream position, but cancellation is not checked here.
        long skipped = in.skip(n);
        if (skipped > 0) {
            bytesTransferred += skipped;
            progressListener.setProgress(bytesTransferred, totalLength);
        }
        return skipped;
    }

    /**
     * Closes the wrapped input stream and the progress listener.
     *
     * @throws IOException If an I/O error occurs
     */
    @Override
    public void close() throws IOException {
        // With the flag set, an IOException from in.close() is logged and swallowed, and the
        // listener is then not closed because it comes after the failing call.
        if (closeWrappedStream) {
            try {
                in.close();
                progressListener.close();
            } catch (IOException e) {
                Logs.warning("close on InputStream threw exception, ignoring");
                e.printStackTrace(); // exception gets ignored
            }
        } else {
            in.close();
            progressListener.close();
        }
    }

    /**
     * Resets reading at the last mark
     *
     * @throws IOException See parent class
     */
    @Override
    public synchronized void reset() throws IOException {
        in.reset();
        // Position is derived from what remains: with totalLength 100 and available() 40 after
        // reset, progress becomes 60. This is only accurate when available() returns the true
        // remainder, as with a file.
        bytesTransferred = totalLength - in.available();
        progressListener.setProgress(bytesTransferred, totalLength);
    }

}
