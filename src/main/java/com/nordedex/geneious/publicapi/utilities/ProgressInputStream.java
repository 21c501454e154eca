package com.nordedex.geneious.publicapi.utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;

import jebl.util.ProgressListener;

/**
 * Allows a {@link jebl.util.ProgressListener} to be reported as this stream is read from.
 */
public class ProgressInputStream extends FilterInputStream {

    /**
     * An InterruptedIOException that is thrown from the stream if the progress listener is cancelled.
     */
    public static class ProgressInterruptedIOException extends InterruptedIOException {

        public ProgressInterruptedIOException() {
            super("ProgressInputStream");
        }

        public ProgressInterruptedIOException(String message) {
            super("ProgressInputStream: " + message);
        }
    }

    private ProgressListener progressListener;

    private long bytesRead = 0;
    private long totalBytes = 0;

    private boolean debugOutput = false;
    private boolean suppressFailureOnClose;


    /**
     * Create a new progress stream with the given {@link jebl.util.ProgressListener}.
     *
     * @param listener   The listener to notify of progress.
     * @param fileStream The stream to read from.
     * @param length     The total number of bytes expected; 0 gives indeterminate progress.
     */
    public ProgressInputStream(ProgressListener listener, InputStream fileStream, long length) {
        super(fileStream);
        if (listener == null) {
            listener = ProgressListener.EMPTY;
        }
        this.totalBytes = length;
        this.progressListener = listener;
        // With length 0, updateProgress reports a running byte count as a message instead of a
        // fraction.
        if (length == 0) {
            listener.setIndeterminateProgress();
        }
    }

    /**
     * Create a new progress stream with the given {@link jebl.util.ProgressListener}
     * and the length of the given file.
     * <p/>
     * the given file must exist.
     *
     * @param progressListener   The listener to notify of progress.
     * @param file The file to stream
     * @throws FileNotFoundException
     */
    public ProgressInputStream(ProgressListener progressListener, File file) throws FileNotFoundException {
        this(progressListener, FileUtilities.newFileInputStreamWithRetry(file), file.length());
    }

    public ProgressInputStream setSuppressFailureOnClose(boolean suppressFailureOnClose) {
        this.suppressFailureOnClose = suppressFailureOnClose;
        return this;
    }

    /**
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        int b = super.read();
        // End of stream adds 0 bytes but still calls updateProgress, so cancellation is checked on
        // every read.
        addBytesRead(b >= 0 ? 1 : 0);
        if (debugOutput && b >= 0) {
            System.out.println("read character =" + b);
        }
        return b;
    }

    /**
     * Throws ProgressInterruptedIOException once the listener reports cancellation.
     * bytesTransferred is narrowed to int.
     */
    private void addBytesRead(long bytesRead) throws InterruptedIOException {
        if (bytesRead > 0) {
            this.bytesRead += bytesRead;
        }
        if (updateProgress(this.bytesRead, totalBytes)) {
            ProgressInterruptedIOException interruptedIOException = new ProgressInterruptedIOException();
            interruptedIOException.bytesTransferred = (int)this.bytesRead;
            throw interruptedIOException;
        }
    }

    /**
     * Returns the listener's answer, where true means cancel. Example messages: 1536 bytes gives
     * "1.50 KB read", 3145728 gives "3.00 MB read", and exactly 1024 gives "1024 bytes read".
     */
    protected boolean updateProgress(long bytesRead, long totalBytes) {
        if (totalBytes > 0) {
            return progressListener.setProgress(bytesRead / (double)totalBytes);
        } else {
            String message;
            if (bytesRead > 1048576) {
                message = String.format("%.2f", bytesRead / 1048576.0) + " MB";
            } else if (bytesRead > 1024) {
                message = String.format("%.2f", bytesRead / 1024.0) + " KB";
            } else {
                message = bytesRead + " bytes";
            }
            return progressListener.setMessage(message + " read");
        }
    }

    /**
     * @see java.io.InputStream#read(byte[])
     */
    public int read(byte[] b) throws IOException {
        // Reads from in directly. FilterInputStream.read(byte[]) calls read(byte[], int, int),
        // which is overridden here and would count the bytes twice.
        int read = in.read(b);
        if (read > 0 && debugOutput) {
            System.out.println("read =" + new String(b, 0, read));
        }
        addBytesRead(read > 0 ? read : 0);
        return read;
    }

    /**
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte[] b, int off, int len) throws IOException {
        int read;
        try {
            read = super.read(b, off, len);
        }catch(SocketException e) {
            // A socket failure after cancellation is reported as end of stream instead of an
            // exception.
            if(progressListener.isCanceled()) {
                return -1; //If the user cancelled, treat the socket failure as the end of the stream.
            }
            else {
                throw e;
            }
        }
        if (read > 0 && debugOutput) {
            System.out.println("read =" + new String(b, off, read));
        }
        addBytesRead(read > 0 ? read : 0);
        return read;
    }

    /**
     * @see java.io.InputStream#skip(long)
     */
    public long skip(long n) throws IOException {
        long skipped = super.skip(n);
        addBytesRead(skipped > 0 ? skipped : 0);
        return skipped;
    }

    @Override
    public void close() throws IOException {
        // When set, a failing close is logged and swallowed instead of rethrown.
        if(suppressFailureOnClose) {
            try {
                super.close();
            } catch (IOException e) {
                System.err.println("close on InputStream threw exception, ignoring");
                e.printStackTrace();
            }
        } else {
            super.close();
        }
    }

    /**
     * @see java.io.InputStream#reset()
     */
    public synchronized void reset() throws IOException {
        super.reset();
        // Estimates the position from the bytes still available. For example, total 1000 with 600
        // available gives 400.
        bytesRead = totalBytes - super.available();
        // Re-reports progress for the new position without adding bytes.
        addBytesRead(0);
    }

}
