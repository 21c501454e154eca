package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.plugins.ncbi.blast.ncbiblast.xml.ElementProcessor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base-class for document retrievers that download from a URL based on ids
 */
public abstract class UrlDocumentRetriever extends DocumentCallback {

    protected UrlDocumentRetriever(RetrieveCallback callback) {
        super(callback);
    }

    /**
     * Called when each URL is to be downloaded
     * @param id The id for the document
     * @param url The URL associated with the document
     * @param callback Reports progress and whether the operation has been canceled
     * @throws DocumentImportException if the details for the document couldn't be derived
     * @throws IOException if there was a problem downloading the document
     */
    protected abstract void fetchDocument(String id, URL url, ProgressForwarder callback) throws DocumentImportException, IOException;

    /**
     * Called to construct the URL associated with each id
     * @param id The id to construct the URL for
     * @return The URL to use to retrieve this document
     */
    protected abstract String buildUrl(String id);

    /**
     * Shared by every retriever instance; the flag is consumed by the first download that checks
     * it, whichever instance runs it.
     */
    private static AtomicBoolean failNextCall = new AtomicBoolean(false);

    /**
     * Makes the next download fail with an IOException, for testing.
     */
    public static void simulateFailure() {
        failNextCall.set(true);
    }

    @Override
    protected RetrieveWorker createWorker() {
        return new RetrieveWorker(batchSource, this) {
            private DatabaseServiceException failure;

            @Override
            protected void processBatch(final IdBatch batch, ElementProcessor task) {
                // Clears the failure left by an earlier batch, so awaitCompletion reports only
                // errors from the batch currently being processed.
                this.failure = null;
                assert !batch.isStarted();
                // Running total of bytes already fetched for earlier ids in this batch. Each
                // forwarder adds it to its own progress so the reported figure keeps rising across
                // ids.
                long bytesDone = 0;
                for (String id : batch.getIds()) {
                    URL url = toUrl(id);
                    ProgressForwarder callback = new ProgressForwarder(progressListener, bytesDone);
                    try {
                        // getAndSet clears the flag while reading it, so one simulateFailure call
                        // fails exactly one download.
                        if (failNextCall.getAndSet(false)) {
                            throw (new IOException("testing"));
                        }

                        fetchDocument(id, url, callback);

                    } catch (DocumentImportException e) {
                        // Marked as a server error only when the message contains NCBI's
                        // server-error text. A DocumentImportException with a null message would
                        // throw NullPointerException here.
                        failure = new DatabaseServiceException(e, e.getMessage(), e.getMessage().contains("NCBI returned a server error."));
                        return;
                    } catch (IOException e) {
                        // An interrupted progress stream means the user canceled, so the batch
                        // stops without recording a failure. finishBatch is also skipped on every
                        // early return.
                        if (!(e instanceof ProgressInputStream.ProgressInterruptedIOException)) {
                            failure = new DatabaseServiceException(e, e.getMessage(), false);
                        }
                        return;
                    }
                    // Added only after a successful fetch. For example, ids of 100 and 250 bytes
                    // make the third id's forwarder start at offset 350.
                    bytesDone += callback.getBytesDone();
                }
                finishBatch();
            }

            @Override
            public void awaitCompletion() throws DatabaseServiceException {
                // The failure is rethrown only after the base wait returns, so callers see the
                // error after the worker has finished.
                super.awaitCompletion();
                if (failure != null) {
                    throw failure;
                }
            }
        };
    }

    /**
     * A malformed URL from buildUrl is a programming error, so it is wrapped in an unchecked
     * exception instead of being reported as a download failure.
     */
    private URL toUrl(String id) {
        String urlString = buildUrl(id);
        URL url;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
        return url;
    }

    /**
     * Shifts per-document progress by the bytes already done in the batch. It tolerates a null
     * delegate, which reports not canceled.
     */
    protected static class ProgressForwarder implements com.nordedex.geneious.plugins.h {

        private final com.nordedex.geneious.plugins.h delegate;
        private final long offset;
        private long bytesDone = 0;

        public ProgressForwarder(com.nordedex.geneious.plugins.h delegate, long offset) {
            this.delegate = delegate;
            this.offset = offset;
        }

        @Override
        public void a(long progress, long target) {
            this.bytesDone = progress;
            if (delegate != null) {
                // The target is sent as 0 because the batch total is not known per document. The
                // delegate gets the cumulative position instead.
                delegate.a(offset + progress, 0);
            }
        }

        @Override
        public boolean a() {
            return delegate != null && delegate.a();
        }

        @Override
        public void b() {
            if (delegate != null) {
                delegate.b();
            }
        }

        public long getBytesDone() {
            return bytesDone;
        }
    }
}
