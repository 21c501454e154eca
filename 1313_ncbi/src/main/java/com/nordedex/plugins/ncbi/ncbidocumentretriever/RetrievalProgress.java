/*
 * A cancelable progress view: its progress is the IdGatherer's result count plus the
 * DocumentRetriever's total bytes, and reportProgress sends that sum back to the retriever. The
 * length stays -1 until setLength is called, and cancel only sets a flag that isCanceled returns.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import jebl.util.Cancelable;

public class RetrievalProgress implements Cancelable {

    private final IdGatherer progress;
    private final DocumentRetriever callback;
    private boolean canceled = false;


    RetrievalProgress(IdGatherer progress, DocumentRetriever callback) {
        this.progress = progress;
        this.callback = callback;
    }

    private long length = -1;

    public long getProgress() {
        return progress.getResultCount() + callback.getTotalBytes();
    }

    /**
     * Synchronized, so concurrent callers report one at a time.
     */
    synchronized void reportProgress() {
        callback.reportBytes(getProgress());
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getLength() {
        return length;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void cancel() {
        canceled = true;
    }
}
