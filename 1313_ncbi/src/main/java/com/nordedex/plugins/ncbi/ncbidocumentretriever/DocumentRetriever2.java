/*
 * Retrieves a batch of documents one id at a time: a subclass turns each id into a URL string and
 * loads the document from that URL. The job made by newTask walks the batch in order. It hands
 * each load an OffsetProgress whose offset is the total bytes read by the earlier ids. The first
 * failure stops the batch and is stored, and awaitThread rethrows it once the worker has finished.
 * A static flag lets a test make the next load fail with an IOException.
 */
package com.nordedex.plugins.ncbi.ncbidocumentretriever;

import com.nordedex.geneious.plugins.h;
import com.nordedex.geneious.publicapi.databaseservice.DatabaseServiceException;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;
import com.nordedex.geneious.publicapi.utilities.ProgressInputStream;
import com.nordedex.plugins.ncbi.blast.ncbiblast.results.BlastResultHandler;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DocumentRetriever2 extends DocumentRetriever {
    protected DocumentRetriever2(RetrieveCallback callback) {
        super(callback);
    }

    /**
     * Must report bytes through offsetProgress, because the amount it records becomes the offset
     * for the next id; either declared exception ends the whole batch.
     */
    protected abstract void loadDocument(String uid, URL url, OffsetProgress offsetProgress) throws DocumentImportException, IOException;

    /**
     * The result must parse as a URL; otherwise resolveUrl wraps the MalformedURLException in a
     * RuntimeException, which performFetch does not catch.
     */
    protected abstract String toUrlString(String uid);

    /**
     * Static, so it is shared by every retriever and job in the JVM; getAndSet clears it, so one
     * arming fails exactly one later request.
     */
    private static AtomicBoolean failNextRequest = new AtomicBoolean(false);

    /**
     * Makes the next request fail with an IOException, for testing.
     */
    public static void armTestFailure() {
        failNextRequest.set(true);
    }

    @Override
    protected FetchJob newTask() {
        return new FetchJob(progress, this) {
            // Set by performFetch and read in awaitThread after the worker is done; null means the
            // last fetch finished without a recorded error.
            private DatabaseServiceException error;

            @Override
            protected void performFetch(IdBatch batchIds, BlastResultHandler parent) {
                // Cleared first so that an error from an earlier run of this job is not thrown
                // again.
                error = null;
                assert !batchIds.hasRanges();
                // Running byte total of the ids already loaded; if the first two ids read 1000 and
                // 500 bytes, the third id's progress starts at 1500.
                long byteOffset = 0;
                for (String uid : batchIds.copyIds()) {
                    URL url = resolveUrl(uid);

                    OffsetProgress offsetProgress = new OffsetProgress(listener, byteOffset);
                    try {
                        if (failNextRequest.getAndSet(false)) {
                            throw new IOException("testing");
                        }
                        loadDocument(uid, url, offsetProgress);
                    } catch (DocumentImportException e) {
                        // The boolean is true only when the import message contains NCBI's
                        // server-error text.
                        error = new DatabaseServiceException(e, e.getMessage(), e.getMessage().contains("NCBI returned a server error."));
                        // Returning here skips commitBytes, so the bytes of a failed batch are not
                        // committed.
                        return;
                    } catch (IOException e) {
                        // An interrupted progress stream ends the batch without recording an
                        // error, so awaitThread returns normally.
                        if (!(e instanceof ProgressInputStream.ProgressInterruptedIOException)) {
                            error = new DatabaseServiceException(e, e.getMessage(), false);
                        }
                        return;
                    }
                    // Only a successful load advances the offset.
                    byteOffset += offsetProgress.getBytesRead();
                }
                // Reached only when every id in the batch loaded.
                commitBytes();
            }

            @Override
            public void awaitThread() throws DatabaseServiceException {
                // Waiting first ensures error holds the worker's final value before it is checked.
                super.awaitThread();
                if (error != null) {
                    throw error;
                }
            }
        };
    }

    private URL resolveUrl(String uid) {
        try {
            return new URL(toUrlString(uid));
        } catch (MalformedURLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Forwards calls to a delegate, adding a fixed offset to each reported amount so that
     * consecutive documents add up to one running count; with a null delegate it only records
     * bytesRead.
     */
    protected static class OffsetProgress implements h {
        private final h delegate;
        private final long offset;
        private long bytesRead = 0;

        public OffsetProgress(h delegate, long offset) {
            this.delegate = delegate;
            this.offset = offset;
        }

        @Override
        public void a(long amount, long max) {
            // The amount is measured within this one document, so bytesRead ends as the last
            // amount reported; for example, 200 at offset 1500 is forwarded as 1700.
            bytesRead = amount;
            if (delegate != null) {
                delegate.a(offset + amount, 0);
            }
        }

        @Override
        public boolean a() {
            // Reports false when there is no delegate.
            return delegate != null && delegate.a();
        }

        @Override
        public void b() {
            if (delegate != null) {
                delegate.b();
            }
        }

        public long getBytesRead() {
            return bytesRead;
        }
    }
}
