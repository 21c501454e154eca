/*
 * Fetches documents one id at a time from URLs that subclasses build, inside fetch workers created
 * for the base retriever. Each worker walks the ids of a request and retrieves each one with a
 * progress monitor offset by the bytes already read. It stops at the first failure, stores it, and
 * awaitCompletion rethrows it once the worker has finished, so callers see it when joining. A
 * static flag lets a test make the next single retrieval fail.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.plugins.ProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.plugins.ncbi.blast.ncbiblast.progress.ElementTextHandler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class for {@link AbstractDocumentRetriever} subclasses that use URLs to retrieve documents from NCBI
 */
public abstract class UrlDocumentRetriever extends AbstractDocumentRetriever {

    /**
     * @param callback Callback called when documents have been retrieved.
     */
    protected UrlDocumentRetriever(RetrieveCallback callback) {
        super(callback);
    }

    /**
     *
     * @param id the id to retrieve
     * @param url URL to retrieve from
     * @param progress A progress monitor to indicate progress and respond to cancelation request
     * @throws DocumentImportException If the returned XML can not be correctly interpreted
     * @throws IOException if there are any problems communicating with the server
     */
    protected abstract void retrieve(String id, URL url, OffsetProgressMonitor progress) throws DocumentImportException, IOException;

    protected abstract String buildUrl(String ids);

    /**
     * Shared by every instance; getAndSet(false) means one injected failure affects exactly one
     * retrieval, whichever worker reaches it first.
     */
    private static AtomicBoolean failNextFetch = new AtomicBoolean(false);

    public static void injectFailure() {
        failNextFetch.set(true);
    }

    @Override
    protected FetchWorker createFetcher() {
        return new FetchWorker(progress, this) {
        private DatabaseServiceException failure;
            @Override
            protected void fetch(FetchRequest request, ElementTextHandler handler) {
                // Cleared per request so a failure from an earlier request is not rethrown for
                // this one.
                failure = null;
                assert !request.isFailed();
                long offset = 0;
                for (String id : request.getIds()) {
                    URL url = toUrl(id);
                    // Each id's monitor starts at the bytes read by earlier ids, so progress keeps
                    // rising across the request: if the first id read 1000 bytes and the second
                    // reports 200, the delegate sees 1200.
                    OffsetProgressMonitor monitor = new OffsetProgressMonitor(progressHandler, offset);
                    try {
                        if(failNextFetch.getAndSet(false)) {
                            throw new IOException("testing");
                        }
                        retrieve(id, url, monitor);
                    } catch (DocumentImportException e) {
                        // The third argument is true only when the message contains NCBI's
                        // server-error text.
                        failure = new DatabaseServiceException(e, e.getMessage(), e.getMessage().contains("NCBI returned a server error."));
                        return;
                    } catch (IOException e) {
                        // An interrupted progress stream records no failure, so awaitCompletion
                        // does not throw for it; in both cases the remaining ids are skipped and
                        // commitBytes is not reached.
                        if (!(e instanceof ProgressInputStream.ProgressInterruptedIOException)) {
                            failure = new DatabaseServiceException(e, e.getMessage(), false);
                        }
                        return;
                    }
                    offset += monitor.getBytesRead();
                }
                // Reached only when every id was retrieved without an exception.
                commitBytes();
            }

            @Override
            public void awaitCompletion() throws DatabaseServiceException {
                super.awaitCompletion();
                // The stored failure is thrown only after the base wait completes.
                if(failure != null) {
                    throw failure;
                }
            }
        };
    }

    /**
     * The worker calls this with a single id; a malformed URL becomes an unchecked exception.
     */
    private URL toUrl(String ids){
        try {
            return new URL(buildUrl(ids));
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Turns per-id progress into request-wide progress by adding a fixed offset, and keeps the
     * last byte count so the caller can advance the offset.
     */
    protected static class OffsetProgressMonitor implements ProgressListener {
        private final ProgressListener delegate;
        private final long offset;
        private long bytesRead = 0;

        public OffsetProgressMonitor(ProgressListener delegate, long offset) {
            this.delegate = delegate;
            this.offset = offset;
        }

        @Override
        public void reportProgress(long bytesDownloaded, long totalBytes) {
            this.bytesRead = bytesDownloaded;
            if (delegate != null) {
                // The total is always reported to the delegate as 0.
                delegate.reportProgress(offset + bytesDownloaded, 0);
            }
        }

        @Override
        public boolean isCanceled() {
            // With no delegate the monitor is never canceled and cancel does nothing.
            return delegate != null && delegate.isCanceled();
        }

        @Override
        public void cancel() {
            if (delegate != null) {
                delegate.cancel();
            }
        }

        public long getBytesRead() {
            return bytesRead;
        }
    }
}
