package com.nordedex.plugins.ncbi.blast;

import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.PluginDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jebl.util.CompositeProgressListener;
import jebl.util.ProgressListener;

/**
 * Callback for one chunk of queries of a BLAST search run in chunks. Progress is scaled into the chunk's share of
 * the whole search; the documents of an attempt are held back and passed on only when the next chunk starts or the
 * search finishes, so a failed attempt that is retried adds nothing.
 */
public class ChunkProgress extends RetrieveCallback {
    private final boolean keepHits;
    private final RetrieveCallback callback;
    private final List<Object[]> pending = new ArrayList<Object[]>();
    private double offset = 0;
    private double size = 1;

    /**
     * @param keepHits true if the search only records which queries have hits; its hit documents are then not passed on
     * @param callback receives the documents and the overall progress
     */
    public ChunkProgress(boolean keepHits, RetrieveCallback callback) {
        super(callback);
        this.keepHits = keepHits;
        this.callback = callback;
    }

    /**
     * Starts the next chunk: passes on the documents of the previous one.
     *
     * @param fraction the share of the whole search that the new chunk is
     */
    public void advance(double fraction) {
        flush();
        size = fraction;
    }

    /**
     * @param offset the share of the whole search done before the current chunk
     */
    public void setOffset(double offset) {
        this.offset = offset;
    }

    /**
     * @return a callback for another attempt at the current chunk; documents of this attempt are dropped
     */
    public ChunkProgress retry() {
        ChunkProgress next = new ChunkProgress(keepHits, callback);
        next.offset = offset;
        next.size = size;
        pending.clear();
        return next;
    }

    /** Passes on the documents of the last chunk and completes the progress. */
    public void finish() {
        flush();
        callback.setProgress(1.0);
    }

    /**
     * @return a listener for the hit handler, reporting into the current subtask of progressListener
     */
    public ProgressListener createListener(CompositeProgressListener progressListener) {
        return new ProgressListener.Wrapper(progressListener);
    }

    private synchronized void flush() {
        for (Object[] entry : pending) {
            @SuppressWarnings("unchecked")
            Map<String, Object> properties = (Map<String, Object>) entry[1];
            if (entry[0] instanceof AnnotatedPluginDocument) {
                callback.add((AnnotatedPluginDocument) entry[0], properties);
            } else {
                callback.add((PluginDocument) entry[0], properties);
            }
        }
        pending.clear();
    }

    @Override
    protected synchronized void _add(PluginDocument document, Map<String, Object> searchResultProperties) {
        if (!keepHits) {
            pending.add(new Object[]{document, searchResultProperties});
        }
    }

    @Override
    protected synchronized void _add(AnnotatedPluginDocument document, Map<String, Object> searchResultProperties) {
        if (!keepHits) {
            pending.add(new Object[]{document, searchResultProperties});
        }
    }

    @Override
    protected void _setProgress(double progress) {
        callback.setProgress(offset + size * progress);
    }
}
