/*
 * Downloads batches of entries for the retriever's FetchTask workers and combines their byte
 * progress. fetchBatch joins the ids into a request URL and streams the response through a
 * progress-counting stream into the EMBL parser. Parsing stops once the retriever's shared
 * canceled flag is set. notifyProgress and reportProgress both lock on the RetrieveCallback, so
 * the retriever's byte total and the status sent to the callback change one thread at a time. A
 * cancel reported by the callback is written back to that same flag.
 */
package com.nordedex.plugins.uniprot;

import com.nordedex.fileimportexport.EmblParser;
import com.nordedex.geneious.common.updatedProperties.UrlStrings;
import com.nordedex.geneious.plugins.RangeProgressInputStream;
import com.nordedex.geneious.plugins.RangeProgressListener;
import com.nordedex.geneious.publicapi.databaseservice.RetrieveCallback;
import com.nordedex.geneious.publicapi.documents.AnnotatedPluginDocument;
import com.nordedex.geneious.publicapi.plugin.DocumentImportException;

import java.awt.EventQueue;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import jebl.util.Cancelable;

class DocumentCollector implements FetchTask.FetchCallback {
    final RetrieveCallback callback;
    final FetchTask []fetchers;
    final int size;
    final EbiUniProtDocumentRetriever retriever;

    DocumentCollector(EbiUniProtDocumentRetriever retriever, RetrieveCallback callback, FetchTask[] fetchers, int size) throws IOException {
        this.retriever = retriever;
        this.callback = callback;
        this.fetchers = fetchers;
        this.size = size;
    }

    public void fetchBatch(String[] idsToFetch, RangeProgressListener plistener) throws IOException {
        String idsString = FetchTask.joinIds(idsToFetch);
        long bytesOfStuffNotFetching = 0;
        String path = UrlStrings.get().getUrlString("UNIPROT_LOCATION") + idsString + UrlStrings.get().getUrlString("UNIPROT_LOCATION_SUFFIX");
        // Network reads block, so this must run off the Swing event dispatch thread; the assert
        // only fires when assertions are enabled.
        assert !EventQueue.isDispatchThread();

        // The wrapping stream reports bytes to plistener as the parser consumes the response, so
        // progress follows parsing rather than the raw download.
        Reader inputStreamReader = new InputStreamReader(new RangeProgressInputStream(plistener, new URL(path).openConnection().getInputStream(), bytesOfStuffNotFetching));
        try {
            EmblParser.importDocuments(inputStreamReader, new DocumentImportCallback() {
                @Override
                protected boolean addDocument(AnnotatedPluginDocument doc) {
                    return false;
                }

                @Override
                public boolean isCanceled() {
                    return retriever.canceled;
                }
            }, new Cancelable() {
                public boolean isCanceled() {
                    return retriever.canceled;
                }
            });
        } catch (DocumentImportException e) {
            // Parser failures become IOException carrying only the message, so callers handle a
            // single exception type.
            throw new IOException(e.getMessage());
        } finally {
            // Closing in finally releases the connection stream whether parsing ends normally, by
            // cancel or by error.
            inputStreamReader.close();
        }

    }

    public void onCancel() {
        retriever.canceled = true;
    }

    public boolean isCanceled2() {
        return retriever.canceled;
    }

    /**
     * Reports each fetcher's current progress plus bytesRetrieved; for example, fetchers at 100,
     * 200 and 0 bytes with 5000 already retrieved report 5300.
     */
    public void notifyProgress() {
        synchronized (callback) {
            long bytesDownloaded = 0;
            for(FetchTask f: fetchers) {
                bytesDownloaded += f.getProgress();
            }
            bytesDownloaded += retriever.bytesRetrieved;
            boolean canceled = callback.setStatus(null, size, false, -1, bytesDownloaded, -1);
            // A true result from setStatus is treated as a cancel and sets the flag that the fetch
            // loop and parsers poll.
            if(canceled) {
                retriever.canceled = true;
            }
        }
    }

    public void reportProgress(long progress) {
        // Takes the same lock as notifyProgress, so concurrent += updates on the long are not lost
        // and a total is never read half-updated.
        synchronized (callback) {
            retriever.bytesRetrieved += progress;
        }
    }
}
