/*
 * Spreads batches of ids over a small pool of worker tasks and passes the documents they return to
 * a RetrieveCallback. The caller sets a RetrievalProgress, hands each IdBatch to fetch, and ends
 * with waitForTasks. fetch blocks until a worker is free, and subclasses supply the workers
 * through createFetchTask. Workers report through addDocument and setBytesFetched, which drive the
 * callback's progress bar and message and turn a cancel reported by the callback into
 * progress.cancel().
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.SequenceRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.JDOMException;
import org.virion.jam.util.SimpleListener;

public abstract class DocumentFetcher {
    protected final RetrieveCallback callback;
    /**
     * Filled on the first fetch call with getThreadCount() tasks (three by default) and reused for
     * every later batch; cancel, getBytesFetched and waitForTasks all walk this list.
     */
    private List<FetchTask> fetchTasks = new ArrayList<FetchTask>();
    private DocumentListener documentListener = null;
    protected DocumentRetriever.RetrievalProgress progress;

    interface DocumentListener {
        void documentAdded(String urn, SequenceRange range);
    }

    /**
     * Wraps the listener in one object and locks on it, so that calls from several fetch threads
     * run one at a time.
     */
    void setProgress(final DocumentListener listener) {
        documentListener = new DocumentListener() {
            public void documentAdded(String urn, SequenceRange range) {
                synchronized(this) {
                    listener.documentAdded(urn, range);
                }
            }
        };
    }

    void setProgress(DocumentRetriever.RetrievalProgress progress) {
        this.progress = progress;
    }

    protected DocumentFetcher(RetrieveCallback callback) {
        this.callback = callback;
        callback.addSearchCancelledListener(new SimpleListener() {
            public void objectChanged() {
                cancel();
            }
        });
    }

    protected int getThreadCount() {
        return 3;
    }

    protected abstract FetchTask createFetchTask();

    protected void cancel() {
        if (progress != null) {
            progress.cancel();
        }
        for (FetchTask fetchTask : fetchTasks) {
            fetchTask.cancel();
        }
    }

    long getBytesFetched() {
        long bytesDownloaded = 0;
        for (FetchTask fetchTask : fetchTasks) {
            bytesDownloaded += fetchTask.getBytesFetched();
        }
        return bytesDownloaded;
    }

    protected void addDocument(PluginDocument document) {
        addDocument(document, SequenceRange.NONE);
    }

    private int documentCount = 0;
    private long bytesFetched = 0;
    /**
     * A true return from callback.add means the search was cancelled, and it is passed on to the
     * progress object; the listener still hears of the document's URN and range either way.
     */
    protected void addDocument(PluginDocument document, SequenceRange sequenceRange) {
        documentCount++;
        updateProgress();
        boolean cancelled = callback.add(document, createMetadata(document, sequenceRange));
        if (documentListener != null) {
            documentListener.documentAdded(document.getURN().element, sequenceRange);
        }
        if(cancelled) {
            progress.cancel();
        }
        progress.reportProgress();
    }

    private void updateProgress() {
        long progressTotal = progress.getProgressBytes();
        if(progressTotal <= 0) {
            return;
        }

        // Nothing is shown while progress.getProgressBytes(), used here as the document total, is
        // zero or less. The offset of 2 keeps the bar above zero at the start: 0 of 10 gives 2/12,
        // about 0.17, 3 of 10 gives 5/12, about 0.42, and 10 of 10 gives exactly 1.
        int offset = 2;
        double progressFraction = (documentCount + offset) / (double)(progressTotal + offset);
        callback.setProgress(progressFraction);
        callback.setMessage("Retrieved " + documentCount + " of " + progressTotal + " document" + (progressTotal > 1 ? "s" : "") + " (" + String.format("%,d", bytesFetched) + " bytes)");
    }

    protected Map<String, Object> createMetadata(PluginDocument document, SequenceRange sequenceRange) {
        return null;
    }

    /**
     * Replaces the stored byte count rather than adding to it, and treats a true status return as
     * a cancel.
     */
    protected void setBytesFetched(long bytesFetched) {
        this.bytesFetched = bytesFetched;
        boolean cancelled = callback.setStatus(null, progress.getProgressBytes(), false, -1L, bytesFetched, -1L);
        if(cancelled) {
            progress.cancel();
        }
        updateProgress();
    }


    /**
     * Polls every 100 ms until a task is free, then starts it on the batch and returns without
     * waiting for it. A task whose thread has just finished is joined on one pass and handed out
     * on the next, because isComplete reports false the first time it sees it.
     */
    void fetch(IdBatch idBatch) throws IOException, JDOMException, DatabaseServiceException {
        if(progress == null) throw new IllegalStateException("progress object must be instantiated before first fetch");
        if (fetchTasks.isEmpty()) {
            for (int i = 0; i < getThreadCount(); i++) {
                fetchTasks.add(createFetchTask());
            }
        }
        while(true) {
            for (FetchTask fetchTask : fetchTasks) {
                if (fetchTask.isComplete()) {
                    fetchTask.start(idBatch);
                    return;
                }
            }
            ThreadUtilities.sleep(100);
        }
    }

    /**
     * Joins every task even after one fails, keeping only the last exception of each kind. An
     * IOException is thrown first, then a JDOMException, then a DatabaseServiceException, so at
     * most one is reported.
     */
    protected void waitForTasks() throws IOException, JDOMException, DatabaseServiceException {
        IOException ioException = null;
        DatabaseServiceException databaseServiceException = null;
        JDOMException jdomException = null;
        for (FetchTask fetchTask : fetchTasks) {
            try {
                fetchTask.join();
            } catch (IOException e) {
                ioException = e;
            } catch (JDOMException e) {
                jdomException = e;
            } catch (DatabaseServiceException e) {
                databaseServiceException = e;
            }
        }
        if (ioException != null) {
            throw ioException;
        }
        if (jdomException != null) {
            throw jdomException;
        }
        if (databaseServiceException != null) {
            throw databaseServiceException;
        }
    }

    protected void waitForTasksQuietly() {
        try {
            waitForTasks();
        } catch (IOException e) {
            //ignore exception
        } catch (JDOMException e) {
            //ignore exception
        } catch (DatabaseServiceException e) {
            //ignore exception
        }
    }
}
