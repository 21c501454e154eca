/*
 * Wraps an outgoing HTTP entity so that the bytes written while it is sent can be counted and a
 * cancel request can stop the upload. writeTo places a ProgressOutputStream between the wrapped
 * entity and the real stream, and getProgress reads that stream's count as a fraction of the
 * entity's content length. Progress is 0.0 until writeTo has been called, and each later writeTo
 * starts a fresh count.
 */
package com.nordedex.plugins._16sclient;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import jebl.util.Cancelable;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

class ProgressHttpEntity extends HttpEntityWrapper {
    private Cancelable cancelable;

    public ProgressHttpEntity(final HttpEntity wrapped, Cancelable cancelable) {
        super(wrapped);
        this.cancelable = cancelable;
    }

    private ProgressOutputStream progressStream = null;

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // The content length is captured when the write starts, so progress is measured against
        // the length reported at that point.
        progressStream = new ProgressOutputStream(outstream, getContentLength(), cancelable);
        wrappedEntity.writeTo(progressStream);
    }

    public double getProgress() {
        return progressStream == null ? 0.0 : progressStream.getFraction();
    }

    static class ProgressOutputStream extends FilterOutputStream {
        private long bytesWritten;
        private long contentLength;
        private Cancelable cancelable;

        ProgressOutputStream(OutputStream outputStream, long totalBytesToBeWritten, Cancelable cancelable) {
            super(outputStream);
            this.cancelable = cancelable;
            this.bytesWritten = 0;
            this.contentLength = totalBytesToBeWritten;
        }

        @Override
        public void write(byte[] buffer, int offset, int count) throws IOException {
            out.write(buffer, offset, count);
            bytesWritten += count;
            // The check runs after the bytes are passed on, so a cancel throws an IOException only
            // after the current chunk has been written.
            if(cancelable.isCanceled()) {
                throw new IOException("Canceled");
            }
        }

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            bytesWritten++;
            if(cancelable.isCanceled()) {
                throw new IOException("Canceled");
            }
        }

        private double getFraction() {
            // For example, 250 bytes written of a 1000-byte entity gives 0.25.
            return (double)bytesWritten / (double)contentLength;
        }
    }
}
