/*
 * Coordinates a retrieval: batches go to a small pool of FetchWorker threads, documents go to the
 * RetrieveCallback, and progress and cancellation are reported back. When the callback's
 * search-cancelled listener fires, cancelAll marks the shared progress cancelled and asks each
 * worker to stop. setProgress must be called before fetch, and awaitWorkers joins all workers and
 * rethrows their errors.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.PluginDocument;
import com.nordedex.geneious.publicapi.utilities.StringUtilities;
import com.nordedex.geneious.publicapi.utilities.ThreadUtilities;
import com.nordedex.plugins.ncbi.SequenceRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jebl.util.Cancelable;

import org.jdom.JDOMException;
import org.virion.jam.util.SimpleListener;

import unnamed.SaxElementHandler;

public abstract class RetrieverBase {
    private DocumentSink sink = null; 

    /**
     * The wrapper synchronizes on itself, so concurrent callers reach the given sink one at a
     * time.
     */
    void setSink(final DocumentSink documentSink) {
        this.sink = new DocumentSink() {
            public void accept(String urn, SequenceRange range) {
                synchronized(this) {
                    documentSink.accept(urn, range);
                }
            }
        };
    }

    public Cancelable getCancelable() {
        return callback;
    }
    protected final RetrieveCallback callback;
    protected FetchProgress progress;

    void setProgress(FetchProgress progress) {
        this.progress = progress;
    }

    protected RetrieverBase(RetrieveCallback callback) {
        this.callback = callback;
        callback.addSearchCancelledListener(new SimpleListener() {
            public void objectChanged() {
                cancelAll();
            }
        });
    }

    protected int maxWorkers() { return 3; }
    
    protected abstract SaxElementHandler createHandler(RetrieveCallback callback, FetchBatch batch);

    private List<FetchWorker> workers = new ArrayList<FetchWorker>();

    protected abstract FetchWorker createWorker();

    protected void cancelAll() {
        if (progress != null) progress.cancel();
        for (FetchWorker worker : workers) {
            worker.requestStop();
        }
    }

    long getWorkerBytes() {
        long sum = 0;
        for (FetchWorker worker : workers) {
            sum += worker.getTotalBytes();
        }
        return sum;
    }

    protected void addDocument(PluginDocument document) {
        addDocumentWithMode(document, SequenceRange.WHOLE);
    }
    
    private int retrievedCount = 0;
    private long bytesRetrieved = 0;
    /**
     * Counts and reports before adding the document, and treats a true result from callback.add as
     * a cancellation; progress must already be set.
     */
    protected void addDocumentWithMode(PluginDocument document, SequenceRange mode) {
        recordAndReport();
        boolean canceled = callback.add(document, documentAttributes(document, mode));
        if (sink != null) {
            sink.accept(document.getURN().element, mode);
        }
        if (canceled) {
            progress.cancel();
        }
        progress.reportBytes();
    }

    protected void recordAndReport() {
        incrementRetrieved();
        reportProgress();
    }

    protected void incrementRetrieved() {
        retrievedCount++;
    }

    /**
     * Example: 3 of 10 gives (3+2)/(10+2) ≈ 0.42 and 0 of 10 gives about 0.17. The max keeps the
     * value at 1 or below when more documents arrive than expected, so 12 of 10 gives 14/14 = 1.
     * Nothing is reported while the total is unknown.
     */
    protected void reportProgress() {
        long total = progress.getTotal();
        if (total > 0) {
            int epsilon = 2;
            double progress = ((double) retrievedCount + epsilon) / (Math.max(total, retrievedCount) + epsilon) ;
            callback.setProgress(progress);
            String plural = (total > 1) ? "s" : "";
            String msg = "Retrieved " + retrievedCount + " of " + total + " document" + plural + " (" + StringUtilities.commaFormat(bytesRetrieved) + " bytes)";
            callback.setMessage(msg);
        }
    }

    protected Map<String, Object> documentAttributes(PluginDocument doc, SequenceRange mode) {
        return null;
    }

    protected void setBytesRetrieved(long bytesRetrieved) {
        this.bytesRetrieved = bytesRetrieved;
        // A true return from setStatus is treated as a request to cancel.
        if (callback.setStatus(null, progress.getTotal(), false, -1L, this.bytesRetrieved, -1L)) {
            progress.cancel();
        }
        reportProgress();
    }

    /**
     * Creates maxWorkers workers on the first call, then polls every 100 ms until one is ready;
     * isReady can throw a finished worker's stored error here. Returns as soon as the batch is
     * started, not when it is done.
     */
    protected void fetch(FetchBatch batch) throws IOException, JDOMException, DatabaseServiceException {
        if (progress == null) throw new IllegalStateException("progress object must be instantiated before first fetch");

        if (workers.isEmpty()) {
            for (int i = 0; i < maxWorkers(); i++) {
                workers.add(createWorker());
            }
        }

        while(true) {
            for (FetchWorker worker : workers) {
                if (worker.isReady()) {
                    worker.startFetch(batch, createHandler(callback, batch));
                    return;
                }
            }
            ThreadUtilities.sleep(100);
        }
    }

    /**
     * Every worker is joined even after one fails. Afterwards an I/O error wins over a JDOM error,
     * which wins over a service error, and for each kind the last worker's error is the one kept.
     */
    protected void awaitWorkers() throws IOException, JDOMException, DatabaseServiceException {
        IOException ioErr = null;
        DatabaseServiceException serviceErr = null;
        JDOMException jdomErr = null;
        for (FetchWorker worker : workers) {
            try {
                worker.awaitCompletion();
            } catch (IOException e) {
                ioErr = e;
            } catch (JDOMException e) {
                jdomErr = e;
            } catch (DatabaseServiceException e) {
                serviceErr = e;
            }
        }
        if (ioErr != null) throw ioErr;
        else if (jdomErr != null) throw jdomErr;
        else if (serviceErr != null) throw serviceErr;

    }

    /**
     * Waits for all workers and discards any error they raise.
     */
    protected void awaitWorkersQuietly() {
        try {
            awaitWorkers();
        } catch (IOException e1) {
            // ignored
        } catch (JDOMException e1) {
            // ignored
        } catch (DatabaseServiceException e) {
            // ignored
        }
    }

    interface DocumentSink {
        void accept(String urn, SequenceRange range);
    }
}
