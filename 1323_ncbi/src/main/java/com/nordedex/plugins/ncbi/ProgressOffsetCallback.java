/*
 * Wraps another RetrieveCallback so that documents pass straight through to it. The progress it
 * reports, however, is shifted by a fixed offset and so continues from that offset.
 */
package com.nordedex.plugins.ncbi;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.Map;

/**
 * A RetrieveCallback that forwards documents to another RetrieveCallback
 * and adds an offset to the progress it reports.
 */
public class ProgressOffsetCallback extends RetrieveCallback {

    private final RetrieveCallback delegate;
    private final long offset;
    private long progress = 0;

    public ProgressOffsetCallback(RetrieveCallback delegate, long offset) {
        super(delegate);
        this.delegate = delegate;
        this.offset = offset;
    }

    protected void _add(PluginDocument doc, Map<String, Object> urnToSearchResult) {
        delegate.add(doc, urnToSearchResult);
    }

    protected void _add(AnnotatedPluginDocument doc, Map<String, Object> searchResultProperties) {
        delegate.add(doc, searchResultProperties);
    }

    /**
     * Records the unshifted done value, then reports done+offset with flags forced to -1. For
     * example, done 5 with offset 100 reports 105. A total of -1 passes through unchanged; any
     * other total is replaced by the shifted done value.
     */
    protected void _setStatus(String statusMessage, long flags, boolean inQueue, long millisecondsLeft, long done, long total) {
        reportProgress(done);
        super._setStatus(statusMessage, -1, inQueue, millisecondsLeft, done + offset, total == -1 ? -1 : done + offset);
    }

    public void reportProgress(long progress) {
        // The check runs only when assertions are enabled. getOffsetProgress adds the offset to
        // whatever value is stored here last.
        assert this.progress <= progress : "Progress is going backwards which probably means some of it is getting lost";
        this.progress = progress;
    }

    public long getOffsetProgress() {
        return progress + offset;
    }
}
