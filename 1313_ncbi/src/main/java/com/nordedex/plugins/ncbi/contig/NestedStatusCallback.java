/*
 * Progress callback that can nest inside another NestedStatusCallback, forming a chain whose top
 * reports to an ordinary RetrieveCallback. Each node keeps a byte count from setStatus and a
 * separate count set through reportBytes. A nested node registers itself with its parent chain,
 * and the top node reports its own counts plus every descendant's total.
 */
package com.nordedex.plugins.ncbi.contig;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.plugins.ncbi.OffsetRetrieveCallback;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class NestedStatusCallback extends OffsetRetrieveCallback {

    private final RetrieveCallback callback;
    private final int totalDocuments;
    private long bytesDownloaded = 0;
    private long bytesReported = 0;
    /**
     * A set, so a child that reports repeatedly is registered only once.
     */
    private Set<NestedStatusCallback> children = new CopyOnWriteArraySet<>();

    NestedStatusCallback(RetrieveCallback callback, int totalDocuments, long currentDownloaded) {
        super(callback, currentDownloaded);
        this.callback = callback;
        this.totalDocuments = totalDocuments;
    }

    @Override
    protected boolean _isCanceled() {
        return callback.isCanceled();
    }

    @Override
    protected synchronized void _setStatus(String message, long totalNumberOfDocuments, boolean approximated, long predictedTimeToRetrive, long numberOfBytesDownloaded, long totalNumberOfBytesToDownload) {
        // Only unknown remaining time and total bytes are expected here.
        assert predictedTimeToRetrive == -1 && totalNumberOfBytesToDownload == -1;
        this.bytesDownloaded = numberOfBytesDownloaded;
        reportStatus(message);
    }

    private void reportStatus(String message) {
        if(callback instanceof NestedStatusCallback) {
            ((NestedStatusCallback)callback).addChild(this);
        }
        else {
            // The top node reports the summed bytes with totalDocuments as an approximate count.
            super._setStatus(message, totalDocuments, true, -1, totalBytes(), -1);
        }
    }

    /**
     * Registers the child, then climbs the chain; the top reports the full total with a null
     * message and the count not approximate.
     */
    private synchronized boolean addChild(NestedStatusCallback retrieveCallback) {
        children.add(retrieveCallback);
        if(callback instanceof NestedStatusCallback) {
            return ((NestedStatusCallback) callback).addChild(this);
        }
        return callback.setStatus(null, totalDocuments, false, -1, totalBytes(), -1);
    }

    private long totalBytes() {
        // Recursive sum: own setStatus bytes, externally reported bytes, then each child's subtree
        // total.
        long value = bytesDownloaded + bytesReported;
        for(NestedStatusCallback child : children) {
            value += child.totalBytes();
        }
        return value;
    }


    public synchronized void reportBytes(String message, long totalBytesDownloaded) {
        // Replaces the earlier value rather than adding to it, so reporting 500 and then 800
        // counts 800.
        bytesReported = totalBytesDownloaded;
        reportStatus(message);
    }
}
