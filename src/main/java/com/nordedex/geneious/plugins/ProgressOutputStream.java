package com.nordedex.geneious.plugins;

import java.io.IOException;
import java.io.OutputStream;

import jebl.util.ProgressListener;

/**
 * An ProgressOutputStream that provides data for progress feedback so that we can update a user.
 */
public class ProgressOutputStream extends OutputStream {
    private OutputStream out;
    private ProgressListener progressListener;
    private long expectedLength;
    private long interval;
    private long written;
    private long nextReport;

    /**
     * Creates a new ProgressOutputStream that delegates actual output to an underlying output stream.
     * This progress output stream will "tick" out progress every interval number of bytes written.
     *
     * @param out the output stream to write to.
     * @param progressListener the progress listener we will feed data to based on how much data we write
     * @param expectedLength Expected total length of output. 0 indicates an indeterminate amount.
     * @param interval number of bytes between each progress update.
     */
    public ProgressOutputStream(OutputStream out, ProgressListener progressListener, long expectedLength, long interval){
        this.out = out;
        this.progressListener = progressListener;
        this.expectedLength = expectedLength;
        this.interval = interval;
        if(expectedLength == 0){
            progressListener.setIndeterminateProgress();
        }
        nextReport = interval;
    }

    /**
     * Reports at most once per interval bytes; reaching nextReport triggers a report and moves the
     * threshold interval bytes past the current total, e.g. interval 100 and a 250-byte write
     * report at 250 and next at 350.
     */
    private void updateProgress(long written) throws IOException {
        this.written += written;
        if (this.written < nextReport) {
            return;
        }
        nextReport = this.written + interval;
        if(expectedLength == 0){
            // With an unknown length only cancellation is checked, because no fraction can be
            // computed.
            if(isCanceled()) throw new IOException("Cancelled");
        }else{
            double progress = (double) (this.written)/(double)expectedLength;
            // Output may exceed the expected length, so the fraction is capped at 1.
            if (progress > 1) {
                progress = 1;
            }
            // A true return from setProgress means the user cancelled, so it is turned into an
            // IOException that aborts the write.
            if(progressListener.setProgress(progress)) throw new IOException("Cancelled");
        }

    }

    @Override
    public void write(int b) throws IOException {
        // Bytes are written before progress is counted, so a cancelling exception still follows a
        // completed write.
        out.write(b);
        updateProgress(1);

    }

    @Override
    public void write(byte[] b) throws IOException {
        out.write(b);
        updateProgress(b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        updateProgress(len);
    }

    protected void _setProgress(double progress){
        progressListener.setProgress(progress);
    }

    protected void _setIndeterminateProgress(){
        progressListener.setIndeterminateProgress();
    }

    protected void _setMessage(String message){
        progressListener.setMessage(message);
    }

    public boolean isCanceled() {
        return progressListener.isCanceled();
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
