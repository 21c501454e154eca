/*
 * Base for retrievers that download each requested id from its own URL, one after another inside a
 * single fetch task. createTask builds a task whose runFetch turns each id into a URL with
 * buildUrl and calls the subclass's downloadInto. It stops at the first failure, keeping it as a
 * DatabaseServiceException for rethrowError, and marks the task finished only when every id
 * succeeded. ProgressTracker shifts each download's byte count by the bytes already read for
 * earlier ids of the same request.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.plugins.ProgressHandler;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.plugins.ncbi.blast.ncbiblast.retrieval.RetrievalStep;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class UrlDocumentRetriever extends DocumentRetriever {

    protected UrlDocumentRetriever(RetrieveCallback callback) {
        super(callback);
    }

    protected abstract void downloadInto(String id, URL url, ProgressTracker progress) throws DocumentImportException, IOException;

    protected abstract String buildUrl(String id);


    /**
     * Shared test switch: the next download in any task throws IOException, and getAndSet clears
     * the flag so exactly one download fails.
     */
    private static AtomicBoolean failNextDownloadFlag = new AtomicBoolean(false);

    public static void failNextDownloadForTesting() {
        failNextDownloadFlag.set(true);
    }

    @Override
    protected FetchTask createTask() {
        return new FetchTask(progress, this) {
            private DatabaseServiceException fetchError;

            @Override
            protected void runFetch(FetchRequest request, RetrievalStep step) {
                // Cleared at the start of each run so an error from an earlier request is not
                // reported again.
                fetchError = null;
                assert !request.isQuery();
                long bytesRead = 0;
                for (String id : request.getIds()) {
                    URL url = toUrl(id);
                    // bytesRead is the running total for the earlier ids of this request and
                    // becomes the tracker's offset.
                    UrlDocumentRetriever.ProgressTracker progressTracker = new UrlDocumentRetriever.ProgressTracker(progressHandler, bytesRead);
                    try {
                        if (failNextDownloadFlag.getAndSet(false)) {
                            throw new IOException("testing");
                        } else {
                            UrlDocumentRetriever.this.downloadInto(id, url, progressTracker);
                        }
                    } catch (DocumentImportException e) {
                        // The third argument is true only when the message contains the NCBI
                        // server error text.
                        fetchError = new DatabaseServiceException(e, e.getMessage(), e.getMessage().contains("NCBI returned a server error."));
                        return;
                    } catch (IOException e) {
                        // A ProgressInterruptedIOException ends the run without an error and
                        // without marking the task finished.
                        if (!(e instanceof ProgressInputStream.ProgressInterruptedIOException)) {
                            fetchError = new DatabaseServiceException(e, e.getMessage(), false);
                        }
                        return;
                    }
                    bytesRead += progressTracker.getBytesRead();
                }
                markFinished();
            }

            @Override
            public void rethrowError() throws DatabaseServiceException {
                super.rethrowError();
                if (fetchError != null) {
                    throw fetchError;
                }
            }
        };
    }

    /**
     * A URL that cannot be parsed is rethrown unchecked.
     */
    private URL toUrl(String id) {
        try {
            return new URL(buildUrl(id));
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reports progress of a single download shifted by the bytes already read for earlier ids.
     */
    protected static class ProgressTracker implements ProgressHandler {

        private final ProgressHandler delegate;
        private final long offset;
        private long bytesRead = 0;

        public ProgressTracker(ProgressHandler delegate, long offset) {
            this.delegate = delegate;
            this.offset = offset;
        }

        @Override
        public void updateProgress(long actualProgress, long expectedProgress) {
            bytesRead = actualProgress;
            if (delegate != null) {
                delegate.updateProgress(this.offset + actualProgress, 0);
            }
        }

        @Override
        public boolean isCancelled() {
            // Without a delegate the tracker never reports cancellation.
            return delegate != null && delegate.isCancelled();
        }

        @Override
        public void finish() {
            if (delegate != null) {
                delegate.finish();
            }
        }

        public long getBytesRead() {
            return bytesRead;
        }
    }
}
