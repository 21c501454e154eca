/*
 * Wraps an outgoing HTTP request body so that a caller can read how much of it has been sent and
 * can stop the upload midway. writeTo puts a counting stream between the wrapped entity and the
 * real output. That stream adds up the bytes that pass through it and checks the shared Cancelable
 * after each write. getProgress reads the fraction from whichever stream the most recent writeTo
 * created.
 */
package com.nordedex.plugins._16sclient;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jebl.util.Cancelable;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

class UploadProgressEntity extends HttpEntityWrapper {

    private Cancelable cancelable;

    public UploadProgressEntity(final HttpEntity wrappedEntity, Cancelable cancelable) {
        super(wrappedEntity);
        this.cancelable = cancelable;
    }

    /**
     * Stays null until writeTo runs, so getProgress reports 0 before the upload starts. Each
     * writeTo call replaces it, so a retried send counts again from zero.
     */
    private ProgressOutputStream progressStream = null;

    // Wraps the output so written bytes are counted and cancellation is checked
    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // Uses the wrapped entity's content length as the denominator. If that length is unknown
        // (-1), the fraction comes out negative.
        progressStream = new ProgressOutputStream(outstream, getContentLength(), cancelable);
        wrappedEntity.writeTo(progressStream);
    }

    public double getProgress() {
        return progressStream == null ? 0 : progressStream.getFractionWritten();
    }

    static class ProgressOutputStream extends FilterOutputStream {

        private long bytesWritten;
        private long totalLength;
        private Cancelable cancelable;

        ProgressOutputStream(OutputStream stream, long totalLength, Cancelable cancelable) {
            super(stream);
            this.cancelable = cancelable;
            this.bytesWritten = 0;
            this.totalLength = totalLength;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            // The chunk goes to the underlying stream before the cancel check, so data already
            // written stays sent when the IOException aborts the upload.
            out.write(buffer, offset, length);
            bytesWritten+=length;
            if(cancelable.isCanceled()) {
                throw new IOException("Canceled");
            }
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            bytesWritten+=1;
            if(cancelable.isCanceled()) {
                throw new IOException("Canceled");
            }
        }

        /**
         * Example: 250 of 1,000 bytes written gives 0.25. A total length of 0 gives NaN or
         * infinity in double arithmetic.
         */
        private double getFractionWritten() {
            return bytesWritten / (totalLength * 1.0);
        }
    }
}
