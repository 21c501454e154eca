/*
 * Coordinates a fixed pool of RetrievalTask workers that download documents and hand them to a
 * shared RetrieveCallback. retrieve gives each batch of RetrievalOptions to the first idle task,
 * creating the pool on first use and polling until a task is free, and finishTasks then waits for
 * every task. Downloaded documents pass through the addDocument methods, which add them to the
 * callback under a lock, notify an optional listener with the id and range, and update the shared
 * Progress. That Progress must be set before the first retrieve. Cancelling the search on the
 * callback cancels every task.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.documents.DocumentField;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceAnnotation;
import com.nordedex.geneious.publicapi.documents.sequence.SequenceDocument;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.NCBIConstants;
import com.nordedex.plugins.ncbi.documents.GenBankSequenceDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jebl.util.Cancelable;

import org.virion.jam.util.SimpleListener;

import unnamed.SequenceRetrievalStrategy;

/**
 * Base class for retrievers that add downloaded documents to a RetrieveCallback using a pool of tasks.
 */
public abstract class AbstractRetriever {
    /**
     * The caller's callback, shared by all tasks; writes to it are synchronized on the callback
     * itself.
     */
    private final RetrieveCallback callback;
    /**
     * Filled lazily by the first retrieve with taskCount tasks, and reused by later calls.
     */
    private List<RetrievalTask> tasks = new ArrayList<RetrievalTask>();

    /**
     * Returns a callback that forwards added documents into this retriever instead of straight to
     * the caller's callback, so listener notification and progress updates happen.
     */
    public RetrieveCallback createRetrieveCallback() {
        return new RetrieveCallback() {
            protected void _add(PluginDocument pluginDocument, Map<String, Object> searchResultProperties) {
                addDocument(pluginDocument, NCBIConstants.DEFAULT);
            }

            @Override
            protected void _add(AnnotatedPluginDocument annotatedDocument, Map<String, Object> searchResultProperties) {
                // The id reported to the listener is taken from the search-result properties:
                // first the GenBank ID field, and if that is absent the accession field.
                Object extractedNonUid = searchResultProperties.get(GenBankSequenceDocument.ID_FIELD.getCode());
                if(extractedNonUid == null) {
                    extractedNonUid = searchResultProperties.get(DocumentField.ACCESSION_FIELD.getCode());
                    assert extractedNonUid != null : "no id for " + annotatedDocument.getName();
                }
                addDocument(annotatedDocument, (String) extractedNonUid);

            }
        };
    }

    private RetrieveListener listener = null;
    interface RetrieveListener {
        void retrieved(String id, NCBIConstants range);
    }

    /**
     * to be notified when a document had been retrieved
     *
     * @param retrieveListener the listener which should be notified
     */
    void setListener(final RetrieveListener retrieveListener) {
        // Wraps the given listener so each notification runs inside synchronized(this) on the
        // wrapper. Concurrent tasks therefore deliver retrieved calls one at a time.
        this.listener = new RetrieveListener() {
            @Override
            public void retrieved(String id, NCBIConstants range) {
                synchronized(this) {
                    retrieveListener.retrieved(id, range);
                }
            }
        };

    }

    /**
     * The callback doubles as the Cancelable for the whole retrieval.
     */
    public Cancelable getCancelable() {
        return callback;
    }

    /**
     * Must be set through setProgress before retrieve; addDocument, reportProgress and updateBytes
     * dereference it without a null check.
     */
    protected Progress progress; // available to subclasses with no accessor methods

    void setProgress(Progress progress) {
        this.progress = progress;
    }

    protected AbstractRetriever(RetrieveCallback callback) {
        this.callback = callback;
        // Registered once per retriever, so cancelling the search stops all tasks in the pool.
        callback.addSearchCancelledListener(new SimpleListener() {
            @Override
            public void objectChanged() {
                cancelTasks();
            }
        });
    }

    protected RetrieveCallback getCallback() {
        return callback;
    }

    /**
     * Number of concurrent fetch tasks; subclasses may override it to change the pool size.
     */
    protected int taskCount() {
        return 3;
    }

    protected abstract SequenceRetrievalStrategy createSource(RetrievalOptions options);

    protected abstract RetrievalTask createTask();

    /**
     * Refreshes the document display before cancelling, and cancels every task whether or not it
     * is running.
     */
    protected void cancelTasks() {
        if(progress != null) {
            progress.documentsChanged();
        }
        for(RetrievalTask task : tasks) {
            task.cancel();
        }
    }


    /**
     * Sums the bytes still pending across all tasks; this is zero before the pool exists.
     */
    long getPendingBytes() {
        long pending = 0;
        for(RetrievalTask task : tasks) {
            pending += task.getPendingBytes();
        }
        return pending;
    }


    /**
     * add a PluginDocument to the callback object while updating progress
     *
     * @param pluginDocument the document to be added
     */
    protected void addDocument(PluginDocument pluginDocument) {
        addDocumentChecked(pluginDocument, NCBIConstants.DEFAULT);
    }

    private int documentsAdded = 0;
    private long bytesRetrieved = 0L;

    /**
     * Rejects a sequence that has any null annotation before it reaches the callback, naming the
     * sequence and its URN in the message.
     */
    protected void addDocumentChecked(PluginDocument pluginDocument, NCBIConstants range) {
        if(pluginDocument instanceof SequenceDocument) {
            SequenceDocument sd = (SequenceDocument) pluginDocument;
            for(SequenceAnnotation annotation : sd.getSequenceAnnotations()) {
                if(annotation == null) {
                    throw new IllegalArgumentException("sequence " +
                            sd + "(" + sd.getURN() + ")" +
                            " contained null annotation");
                }
            }
        }
        // The count is incremented and progress reported before the document is added, so the
        // message already includes this document.
        updateProgress();
        addDocument(pluginDocument, range);
        progress.refresh();
    }

    protected void addDocument(PluginDocument pluginDocument, NCBIConstants range) {
        boolean changed;
        // Tasks add documents from separate threads, so the add is synchronized on the shared
        // callback. Only the add is held under the lock, not the listener call.
        synchronized(callback) {
            changed = callback.add(pluginDocument, null);
        }
        if(listener != null) {
            listener.retrieved(pluginDocument.getURN().element, range);
        }
        // The document display is refreshed only when the callback reports that the add changed
        // something.
        if(changed) {
            progress.documentsChanged();
        }
    }

    /**
     * @param annotatedDocument the document
     * @param id                the id to use when reporting back to the listener
     */
    protected void addDocument(AnnotatedPluginDocument annotatedDocument, String id) {
        boolean changed;
        synchronized(callback) {
            changed = callback.add(annotatedDocument, null);
        }
        if(listener != null) listener.retrieved(id, NCBIConstants.DEFAULT);
        if(changed) {
            progress.documentsChanged();
        }
    }

    protected void updateProgress() {
        incrementDocumentCount();
        reportProgress();
    }

    protected void incrementDocumentCount() {
        ++documentsAdded;
    }

    /**
     * Progress is (added + 2) / (max(total, added) + 2), so it never exceeds 1 and starts above 0.
     * For example, with 0 of 10 documents it is 2/12 ≈ 0.17, and with 10 of 10 it is 12/12 = 1.
     * Nothing is reported while the total is unknown (0 or less).
     */
    protected void reportProgress() {
        long total = progress.getTotal();
        if(total > 0) {
            int smoothing = 2;
            double progFraction = ((double) documentsAdded + smoothing) / (Math.max(total, documentsAdded) + smoothing);
            callback.setProgress(progFraction);
            final String plural = total > 1 ? "s" : "";
            String msg = "Retrieved " + documentsAdded + " of " + total + " document" + plural +
                    " (" + StringUtilities.commaFormat(bytesRetrieved) + " bytes)";
            callback.setMessage(msg);
        }
    }

    protected void updateBytes(long bytes) {
        // Byte updates smaller than 10,000 over the last recorded value are dropped, which
        // throttles status updates. The last value is stored only when an update goes through.
        if(bytes - bytesRetrieved < 10000) return;
        if(callback.setStatus(null, progress.getTotal(), false, -1, bytes, -1)) {
            progress.documentsChanged();
        }
        bytesRetrieved = bytes;
        reportProgress();
    }

    /**
     * Blocks until some task is idle, checking every 100 ms, then starts that task on this batch
     * with a freshly created source and returns at once without waiting for the download.
     */
    protected void retrieve(RetrievalOptions options) throws DatabaseServiceException {
        if(progress == null) {
            throw new IllegalStateException("progress object must be instantiated before first fetch");
        }

        if(tasks.isEmpty()) {
            for(int i = 0; i < taskCount(); ++i) {
                tasks.add(createTask());
            }
        }
        while(true) {
            for(RetrievalTask fetchTask : tasks) {
                if(fetchTask.isIdle()) {
                    fetchTask.start(options, createSource(options));
                    return;
                }
            }
            ThreadUtilities.sleep(100);
        }
    }

    /**
     * Every task is finished even if an earlier one fails; only the last DatabaseServiceException
     * is rethrown and earlier ones are lost.
     */
    protected void finishTasks() throws DatabaseServiceException {
        DatabaseServiceException exception = null;
        for(RetrievalTask fetchTask : tasks) {
            try {
                fetchTask.finish();
            } catch (DatabaseServiceException ex) {
                exception = ex;
            }
        }
        if(exception != null) { // propagate the last exception reported
            throw exception;
        }
    }

    /**
     * finishes all tasks, ignoring any errors encountered
     */
    protected void finishTasksQuietly() {
        try {
            finishTasks();
        } catch (DatabaseServiceException e) {
            // ignore
        }
    }



}
