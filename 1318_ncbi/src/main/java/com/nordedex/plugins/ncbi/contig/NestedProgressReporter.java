/*
 * Combines download byte counts up a chain of reporters. Each reporter adds its tracked bytes, the
 * bytes set through reportProgress and the totals of its registered children. A nested reporter
 * registers itself with its parent, and registration climbs until a reporter whose callback is not
 * nested sends the combined total with a null status.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.ncbi.ProgressRetrieveCallback;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Reports download progress combined from this reporter, its own downloads and any child reporters.
 */
public class NestedProgressReporter extends ProgressRetrieveCallback {
    private final RetrieveCallback callback;
    private final int totalDocuments;

    private long bytesDownloaded2 = 0;

    NestedProgressReporter(RetrieveCallback callback, int totalDocuments, long bytesReportBuffer) {
        super(callback, bytesReportBuffer);
        this.callback = callback;
        this.totalDocuments = totalDocuments;
    }

    @SuppressWarnings("RefusedBequest")
    @Override
    protected boolean _isCanceled() {
        // Cancellation follows the wrapped callback directly.
        return callback.isCanceled();
    }

    @Override
    protected synchronized void _setStatus(String status, long numberOfDocuments, boolean overrideDocumentCount, long predictedMillisecondsRemaining, long totalBytesReceived, long maxBytesDownload) {
        assert (predictedMillisecondsRemaining == -1 && maxBytesDownload == -1);
        bytesDownloaded2 = totalBytesReceived;
        reportStatus(status);
    }

    private long ownBytes = 0;

    /**
     * Only the top reporter passes on the status text; nested ones just register with their
     * parent, so their text is dropped.
     */
    private void reportStatus(String status) {
        if (callback instanceof NestedProgressReporter) {
            ((NestedProgressReporter) callback).registerChild(this);
        } else {
            super._setStatus(status, totalDocuments, true, -1, getTotalBytes(), -1);
        }
    }

    private synchronized boolean registerChild(NestedProgressReporter child) {
        // The set ignores a child already registered, so repeated updates never count its bytes
        // twice.
        this.children.add(child);
        if (callback instanceof NestedProgressReporter) {
            return ((NestedProgressReporter) callback).registerChild(this);
        } else {
            return callback.setStatus(null, totalDocuments, false, -1, getTotalBytes(), -1);
        }
    }

    /**
     * Example: 100 tracked bytes plus 50 from reportProgress plus a child totalling 200 gives 350.
     */
    private long getTotalBytes() {
        long total = bytesDownloaded2 + ownBytes;
        for (NestedProgressReporter child : children) {
            total += child.getTotalBytes();
        }
        return total;
    }

    private Set<NestedProgressReporter> children = new CopyOnWriteArraySet<NestedProgressReporter>();

    public synchronized void reportProgress(String s, long bytesDownloaded2) {
        this.ownBytes = bytesDownloaded2;
        reportStatus(s);
    }
}
